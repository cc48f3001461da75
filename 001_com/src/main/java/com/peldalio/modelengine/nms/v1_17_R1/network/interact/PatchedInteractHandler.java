/*
 * Runs a player's use-entity packet on the server thread while redirecting clicks on model
 * sub-hitbox entities. handleInteract resolves the clicked entity and swaps in the entity it
 * relays to when the model ticker reports a sub-hitbox bone for it. It then checks the world
 * border and reach and passes an anonymous handler to wrapper.a. The two hand callbacks fire a
 * Bukkit interact event before acting, so plugins can cancel it, and resync the client when the
 * event is cancelled or the held item changed. The no-argument callback attacks the clicked
 * entity. The callbacks share the captured player, connection, clicked entity and final target.
 */
package com.peldalio.modelengine.nms.v1_17_R1.network.interact;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.advancements.CriterionTriggers;
import net.minecraft.network.chat.ChatMessage;
import net.minecraft.network.protocol.PlayerConnectionUtils;
import net.minecraft.network.protocol.game.PacketListenerPlayIn;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.EnumHand;
import net.minecraft.world.EnumInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityExperienceOrb;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.animal.Bucketable;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.projectile.EntityArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftChatMessage;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class PatchedInteractHandler {
	/**
	 * Used only when an attack on a disallowed entity is rejected.
	 */
	private static final Logger LOGGER = LogManager.getLogger();


	/**
	 * Handlers that are not a PlayerConnection are ignored. ensureMainThread makes the rest run on
	 * the server thread.
	 */
	public static void handleInteract(PacketPlayInUseEntity wrapper, PacketListenerPlayIn handler) {
		if (!(handler instanceof PlayerConnection playerConnection)) return;
		PlayerConnectionUtils.ensureMainThread(wrapper, playerConnection, playerConnection.b.getWorldServer());
		EntityPlayer serverPlayer = playerConnection.b;
		CraftPlayer craftPlayer = serverPlayer.getBukkitEntity();

		// Checked only when assertions are enabled; the next line assumes the server is non-null.
		assert serverPlayer.getMinecraftServer() != null;
		CraftServer craftServer = serverPlayer.getMinecraftServer().server;

		if (serverPlayer.isFrozen())
			return;

		WorldServer serverLevel = serverPlayer.getWorldServer();
		// When called from ServerboundInteractPacketWrapper, this resolves that wrapper's stored
		// relayedId.
		Entity entity = wrapper.a(serverLevel);

		// Interacting with oneself disconnects the player unless they are a spectator.
		if (entity == serverPlayer && !serverPlayer.isSpectator()) {
			playerConnection.disconnect("Cannot interact with self!");
			return;
		}
		// Idle time and sneaking are updated before the null check, so a packet for a missing
		// entity still counts as activity.
		serverPlayer.resetIdleTimer();
		serverPlayer.setSneaking(wrapper.b());

		if (entity == null) return;

		// Defaults to the clicked entity. It is replaced only when a sub-hitbox bone exists, its
		// relayed entity is found in this level, and that entity is not the player.
		Entity relayEntity = entity;
		SubHitbox hitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.getUniqueID());
		if (hitbox != null) {
			Entity relayed = serverLevel.getEntity(
					hitbox.getSubHitboxEntity().getRelayed().getEntityId()
			);
			if (relayed != null && relayed != serverPlayer) {
				relayEntity = relayed;
			}
		}
		// The border test uses the relay target's chunk, while canInteract below measures reach to
		// the clicked entity's box.
		if (!serverLevel.getWorldBorder().a(relayEntity.getChunkCoordinates()))
			return;
		if (!canInteract(serverPlayer, entity))
			return;

		// Effectively-final copy so the anonymous handler can capture the chosen target.
		final Entity finalTarget = relayEntity;
		wrapper.a(new PacketPlayInUseEntity.c() {

			@Override
			public void a(EnumHand enumhand) {
				// A target that is itself a SubHitboxEntity gets only onFakeInteract; the normal
				// event and action are skipped. EnumHand.a maps to HAND and anything else to
				// OFF_HAND.
				if (finalTarget instanceof SubHitboxEntity proxy) {
					proxy.onFakeInteract(craftPlayer, enumhand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
					return;
				}
				// When the clicked proxy relayed to a real entity, the proxy is told first and the
				// normal interaction then runs on the relay target.
				if (entity instanceof SubHitboxEntity proxy) {
					proxy.onRealInteract(craftPlayer, enumhand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
				}
				performInteraction(enumhand, EntityHuman::a, new PlayerInteractEntityEvent(craftPlayer, finalTarget.getBukkitEntity(), (enumhand == EnumHand.b) ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
			}

			@Override
			public void a(EnumHand enumhand, Vec3D pos) {
				// Positioned interactions on a SubHitboxEntity target are dropped entirely.
				if (finalTarget instanceof SubHitboxEntity) {
					return;
				}
				performInteraction(enumhand, (player, target, hand) -> target.a(player, pos, hand), new PlayerInteractAtEntityEvent(craftPlayer, finalTarget.getBukkitEntity(), new Vector(pos.b, pos.c, pos.d), (enumhand == EnumHand.b) ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
			}

			// Order matters: the held item is snapshotted, the event is fired, the client is
			// resynced if needed, and only an uncancelled event runs the action.
			private void performInteraction(EnumHand hand, EntityInteraction action, PlayerInteractEntityEvent event) {
				// The clone keeps the pre-action stack for the criterion trigger, since the action
				// may alter the live stack.
				ItemStack itemInHand = serverPlayer.b(hand).cloneItemStack();
				ItemStack itemstack = serverPlayer.b(hand);
				// Computed before the event so a plugin changing the held item cannot affect it.
				// It is true only for Items.rP held against an EntityInsentient target.
				boolean triggerLeashUpdate = itemstack != null && itemstack.getItem() == Items.rP && finalTarget instanceof EntityInsentient;
				Item origItem = serverPlayer.getInventory().getItemInHand() == null ? null : serverPlayer.getInventory().getItemInHand().getItem();

				craftServer.getPluginManager().callEvent(event);

				// Resends the spawn packet and inventory when the target is Bucketable and
				// EntityLiving, the original item was Items.nX, and the event was cancelled or the
				// held item changed.
				if (finalTarget instanceof Bucketable && finalTarget instanceof EntityLiving && origItem != null && origItem.getItem() == Items.nX && (event.isCancelled() || serverPlayer.getInventory().getItemInHand() == null || serverPlayer.getInventory().getItemInHand().getItem() != origItem)) {
					playerConnection.sendPacket(new PacketPlayOutSpawnEntityLiving((EntityLiving) finalTarget));
					serverPlayer.bV.updateInventory();
				}

				if (triggerLeashUpdate && (event.isCancelled() || serverPlayer.getInventory().getItemInHand() == null || serverPlayer.getInventory().getItemInHand().getItem() != origItem)) {
					playerConnection.sendPacket(new PacketPlayOutAttachEntity(finalTarget, ((EntityInsentient) finalTarget).getLeashHolder()));
				}

				// The same cancelled-or-item-changed condition resends the target's full metadata
				// so the client drops any predicted change.
				if (event.isCancelled() || serverPlayer.getInventory().getItemInHand() == null || serverPlayer.getInventory().getItemInHand().getItem() != origItem) {
					playerConnection.sendPacket(new PacketPlayOutEntityMetadata(finalTarget.getId(), finalTarget.getDataWatcher(), true));
				}

				if (!event.isCancelled()) {
					EnumInteractionResult enuminteractionresult = action.run(serverPlayer, finalTarget, hand);

					if (itemstack != null && !itemstack.isEmpty() && itemstack.getCount() <= -1) {
						serverPlayer.bV.updateInventory();
					}

					// result.a() gates the criterion trigger, and result.b() further gates the
					// hand swing.
					if (enuminteractionresult.a()) {
						CriterionTriggers.P.a(serverPlayer, itemInHand, finalTarget);

						if (enuminteractionresult.b()) {
							serverPlayer.swingHand(hand, true);
						}
					}
				}

			}

			@Override
			public void a() {
				// These checks use the clicked entity rather than finalTarget, so a relayed hit is
				// vetted against the proxy.
				if (entity instanceof EntityItem || entity instanceof EntityExperienceOrb || entity instanceof EntityArrow || (entity == serverPlayer && !serverPlayer.isSpectator())) {
					playerConnection.disconnect(CraftChatMessage.fromComponent(new ChatMessage("multiplayer.disconnect.invalid_entity_attacked")));
					LOGGER.warn("Player {} tried to attack an invalid entity", serverPlayer.getDisplayName().getString());
					return;
				}
				ItemStack itemstack = serverPlayer.getItemInMainHand();
				// The attack also goes to the clicked entity, not the relay target.
				serverPlayer.attack(entity);
				if (!itemstack.isEmpty() && itemstack.getCount() <= -1) {
					serverPlayer.bV.updateInventory();
				}

			}
		});
	}

	/**
	 * Measures the per-axis gap from eyePos to the target box: each absolute offset minus half of
	 * boundingBox.b(), c() or d(), clamped at zero. It passes when the squared length is under 36.
	 * For an x offset of 6.5 with b() of 1 and zero on the other axes, the gap is 6, squared 36,
	 * so it fails.
	 */
	private static boolean canInteract(EntityPlayer player, Entity target) {
		AxisAlignedBB boundingBox = target.getBoundingBox();
		Vec3D eyePos = player.bb();
		Vec3D centerPos = boundingBox.f();
		Vec3D distance = eyePos.d(centerPos);

		Vector vDistance = new Vector(Math.max(Math.abs(distance.b) - (boundingBox.b() / 2.0), 0.0),
				Math.max(Math.abs(distance.c) - (boundingBox.c() / 2.0), 0.0),
				Math.max(Math.abs(distance.d) - (boundingBox.d() / 2.0), 0.0));

		return vDistance.lengthSquared() < 36;
	}

	private static boolean canInteractDir(EntityPlayer player, Entity target) {
		AxisAlignedBB boundingBox = target.getBoundingBox();
		return TMath.isBoundingBoxWithinDistance(new Vector(player.locX(), player.getHeadY(), player.locZ()),
				getDirection(player), new BoundingBox(boundingBox.a, boundingBox.b, boundingBox.c, boundingBox.d, boundingBox.e, boundingBox.f), 6);
	}

	private static Vector getDirection(EntityPlayer player) {
		Vector vector = new Vector();
		double rotX = player.getHeadRotation();
		double rotY = player.getXRot();
		vector.setY(-Math.sin(Math.toRadians(rotY)));

		double xz = Math.cos(Math.toRadians(rotY));
		vector.setX(-xz * Math.sin(Math.toRadians(rotX)));
		vector.setZ(xz * Math.cos(Math.toRadians(rotX)));
		return vector;
	}

	/**
	 * Lets both hand callbacks share performInteraction while passing different actions.
	 */
	@FunctionalInterface
	private interface EntityInteraction {
		EnumInteractionResult run(EntityPlayer player, Entity entity, EnumHand hand);
	}
}
