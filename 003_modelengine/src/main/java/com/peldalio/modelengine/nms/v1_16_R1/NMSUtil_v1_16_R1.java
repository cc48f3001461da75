/*
 * Connects the plugin's model API to the server internals by casting Bukkit objects to their
 * server-side handles and acting on those. A per-player MEChannelHandler is built in injectPlayer,
 * kept in the handlers map and placed in that player's netty pipeline; the spawn and despawn
 * senders look a viewer up in that map, register the packet with its handler and then send it, so
 * players never injected get nothing. Other methods change entity size, position, visibility and
 * step height, replay attacks and interactions as a player, and pick packet-based armor stand,
 * name tag and mount types by animation mode. Entity trackers from the world's chunk map back the
 * range-manager wrappers and the Bukkit-entity spawn and despawn paths.
 */
package com.peldalio.modelengine.nms.v1_16_R1;

import com.mojang.datafixers.util.Pair;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IHitbox;
import com.peldalio.modelengine.api.model.armorstand.IHitboxActionListener;
import com.peldalio.modelengine.api.model.armorstand.IMount;
import com.peldalio.modelengine.api.model.armorstand.INameTag;
import com.peldalio.modelengine.api.model.armorstand.WrapperArmorStand;
import com.peldalio.modelengine.api.model.base.BaseEntity;
import com.peldalio.modelengine.api.model.base.BukkitEntity;
import com.peldalio.modelengine.api.model.base.BukkitPlayer;
import com.peldalio.modelengine.api.nms.DefaultRangeManager;
import com.peldalio.modelengine.api.nms.NMSUtils;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.nms.WrapperMoveController;
import com.peldalio.modelengine.api.nms.WrapperRangeManager;
import com.peldalio.modelengine.api.util.ConfigManager;
import com.peldalio.modelengine.api.util.FieldUtils;
import com.peldalio.modelengine.api.util.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.vfx.VFXEntity;
import com.peldalio.modelengine.nms.v1_16_R1.controller.MELookController;
import com.peldalio.modelengine.nms.v1_16_R1.controller.MEMoveController;
import com.peldalio.modelengine.nms.v1_16_R1.hitbox.HitboxEntity;
import com.peldalio.modelengine.nms.v1_16_R1.hitbox.OBB;
import com.peldalio.modelengine.nms.v1_16_R1.packet.MEChannelHandler;
import com.peldalio.modelengine.nms.v1_16_R1.packet.entity.PacketArmorStandA;
import com.peldalio.modelengine.nms.v1_16_R1.packet.entity.PacketArmorStandB;
import com.peldalio.modelengine.nms.v1_16_R1.packet.entity.PacketMountA;
import com.peldalio.modelengine.nms.v1_16_R1.packet.entity.PacketMountB;
import com.peldalio.modelengine.nms.v1_16_R1.packet.entity.PacketNameTagA;
import com.peldalio.modelengine.nms.v1_16_R1.packet.entity.PacketNameTagB;
import com.peldalio.modelengine.nms.v1_16_R1.packet.entity.RangeManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.v1_16_R1.AxisAlignedBB;
import net.minecraft.server.v1_16_R1.ControllerMove;
import net.minecraft.server.v1_16_R1.EntityInsentient;
import net.minecraft.server.v1_16_R1.EntityLiving;
import net.minecraft.server.v1_16_R1.EntityPlayer;
import net.minecraft.server.v1_16_R1.EntitySize;
import net.minecraft.server.v1_16_R1.EnumHand;
import net.minecraft.server.v1_16_R1.EnumItemSlot;
import net.minecraft.server.v1_16_R1.ItemStack;
import net.minecraft.server.v1_16_R1.NetworkManager;
import net.minecraft.server.v1_16_R1.Packet;
import net.minecraft.server.v1_16_R1.PacketListenerPlayOut;
import net.minecraft.server.v1_16_R1.PacketPlayInUseEntity;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R1.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R1.PlayerChunkMap;
import net.minecraft.server.v1_16_R1.Vec3D;
import net.minecraft.server.v1_16_R1.WorldServer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class NMSUtil_v1_16_R1 implements NMSUtils {

	/**
	 * Per-player channel handlers. injectPlayer adds entries, removePlayer removes them on the
	 * channel's event loop, and every ModeledEntity or VFXEntity sender reads it to find a
	 * viewer's handler, so this map can be touched from more than one thread.
	 */
	private final Map<Player, MEChannelHandler> handlers = new ConcurrentHashMap<>();

	@Override
	public void init() {
	}

	@Override
	public void injectPlayer(Player player) {
		EntityPlayer ply = ((CraftPlayer) player).getHandle();
		MEChannelHandler cdh = new MEChannelHandler(ply);
		handlers.put(player, cdh);
		ChannelPipeline pipeline = ply.playerConnection.networkManager.channel.pipeline();
		// Insert our handler right before the server's own packet handler
		for (String name : pipeline.toMap().keySet()) {
			if (pipeline.get(name) instanceof NetworkManager) {
				pipeline.addBefore(name, "model_engine_packet_handler", cdh);
				break;
			}
		}
	}

	@Override
	public void removePlayer(Player player) {
		Channel channel = ((CraftPlayer) player).getHandle().playerConnection.networkManager.channel;
		channel.eventLoop().submit(() -> {
			handlers.remove(player);
			channel.pipeline().remove("model_engine_packet_handler");
			return null;
		});
	}

	@Override
	public void setEntitySize(org.bukkit.entity.Entity entity, float x, float y, float height) {
		try {
			net.minecraft.server.v1_16_R1.Entity ent = ((CraftEntity) entity).getHandle();
			ent.a(new AxisAlignedBB(ent.locX() - (double) x / 2.0F, ent.locY(), ent.locZ() - (double) x / 2.0F,
					ent.locX() + (double) x / 2.0F, ent.locY() + (double) y, ent.locZ() + (double) x / 2.0F));
			FieldUtils.getField(net.minecraft.server.v1_16_R1.Entity.class, "headHeight").setFloat(ent, height);
			FieldUtils.getField(net.minecraft.server.v1_16_R1.Entity.class, "size")
					.set(ent, new EntitySize(x, y, false));
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendSpawnPacket(ModeledEntity entity) {
		if (!(entity.getEntity() instanceof BukkitEntity)) {
			return;
		}
		Packet<PacketListenerPlayOut> packet;
		if (entity.getEntity().isLivingEntity()) {
			packet = (Packet) new PacketPlayOutSpawnEntityLiving(
					((CraftLivingEntity) entity.getEntity().getBase()).getHandle());
		} else {
			packet = (Packet) new PacketPlayOutSpawnEntity(((CraftEntity) entity.getEntity().getBase()).getHandle());
		}
		for (Player player : entity.getPlayerInRange()) {
			// Null slots are skipped, and so is the entity itself when it is a player, so a player
			// is never sent its own spawn. Viewers without an injected handler are also skipped.
			if (player == null || entity.getEntity().getBase() == player) {
				continue;
			}
			MEChannelHandler handler = handlers.get(player);
			if (handler == null) {
				continue;
			}
			handler.packet.add(packet);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
		}
	}

	@Override
	public void sendSpawnPacket(org.bukkit.entity.Entity entity) {
		// An entity its world is not tracking is skipped and nothing is sent.
		PlayerChunkMap.EntityTracker rangeManager = getRangeManager(entity);
		if (rangeManager == null) {
			return;
		}
		// Nothing is sent per player here. The packet returned by the handle's O() is passed to
		// the tracker's broadcast.
		rangeManager.broadcast(((CraftEntity) entity).getHandle().O());
	}

	@Override
	public void sendDespawnPacket(ModeledEntity entity) {
		if (!(entity.getEntity() instanceof BukkitEntity)) {
			return;
		}
		PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(
				new int[] { entity.getEntity().getEntityId() });
		for (Player player : entity.getPlayerInRange()) {
			if (player == null || entity.getEntity().getBase() == player) {
				continue;
			}
			MEChannelHandler handler = handlers.get(player);
			if (handler == null) {
				continue;
			}
			handler.packet.add(packet);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) packet);
		}
	}

	@Override
	public void sendDespawnPacket(VFXEntity entity) {
		if (!(entity.getEntity() instanceof BukkitEntity)) {
			return;
		}
		PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(
				new int[] { entity.getEntity().getEntityId() });
		for (Player player : entity.getPlayerInRange()) {
			if (player == null || entity.getEntity().getBase() == player) {
				continue;
			}
			MEChannelHandler handler = handlers.get(player);
			if (handler == null) {
				continue;
			}
			handler.packet.add(packet);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) packet);
		}
	}

	@Override
	public void sendDespawnPacket(org.bukkit.entity.Entity entity) {
		// As in the spawn overload, an untracked entity is skipped.
		PlayerChunkMap.EntityTracker rangeManager = getRangeManager(entity);
		if (rangeManager == null) {
			return;
		}
		// Unlike the ModeledEntity overloads, this leaves the work to the tracker's a() and does
		// no per-player filtering here.
		rangeManager.a();
	}

	@Override
	public void sendPlayerSpawnPacket(ModeledEntity entity) {
		if (!(entity.getEntity() instanceof BukkitPlayer)) {
			return;
		}
		EntityPlayer nmsPlayer = ((CraftPlayer) entity.getEntity().getBase()).getHandle();
		PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(nmsPlayer);
		PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(nmsPlayer.getId(), nmsPlayer.getDataWatcher(),
				true);
		PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(nmsPlayer.getId(),
				nmsPlayer.getAttributeMap().b());
		List<Pair<EnumItemSlot, ItemStack>> equip = new ArrayList<>();
		for (EnumItemSlot slot : EnumItemSlot.values())
			equip.add(new Pair(slot, nmsPlayer.getEquipment(slot)));
		PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(nmsPlayer.getId(), equip);
		PacketPlayOutEntityHeadRotation rotation = new PacketPlayOutEntityHeadRotation(nmsPlayer,
				(byte)(nmsPlayer.yaw * 256.0F / 360.0F));
		for (Player player : entity.getPlayerInRange()) {
			if (player == null || entity.getEntity().getBase() == player) {
				continue;
			}
			MEChannelHandler handler = handlers.get(player);
			if (handler == null) {
				continue;
			}
			handler.packet.add(spawn);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) spawn);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) emd);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) ua);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) eeq);
			((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) rotation);
		}
	}

	@Override
	public void sendPlayerDespawnPacket(ModeledEntity entity) {
		// Player despawn uses the generic destroy path, so it is still limited to BukkitEntity
		// wrappers by that method's check.
		sendDespawnPacket(entity);
	}

	@Override
	public void playerAttackEntity(Player player, org.bukkit.entity.Entity entity) {
		EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		net.minecraft.server.v1_16_R1.Entity ent = ((CraftEntity) entity).getHandle();
		entityPlayer.attack(ent);
	}

	@Override
	public void playerInteractEntity(Player player, org.bukkit.entity.Entity entity, EquipmentSlot slot) {
		EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
		net.minecraft.server.v1_16_R1.Entity ent = ((CraftEntity) entity).getHandle();
		EnumHand hand;
		switch (slot) {
		case HAND:
			hand = EnumHand.MAIN_HAND;
			break;
		case OFF_HAND:
			hand = EnumHand.OFF_HAND;
			break;
		default:
			return;
		}
		// Two use-entity packets are built, INTERACT first and INTERACT_AT second. Each carries
		// the target handle directly, so the server does not need to resolve it by id. Both are
		// passed to the player's own connection as if the client had sent them.
		PacketPlayInUseModelEntity click1 = new PacketPlayInUseModelEntity(ent, hand,
				PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, player.isSneaking());
		PacketPlayInUseModelEntity click2 = new PacketPlayInUseModelEntity(ent, hand,
				PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, player.isSneaking());
		entityPlayer.playerConnection.a(click1);
		entityPlayer.playerConnection.a(click2);
	}

	@Override
	public void playerSwingArm(Player player, EquipmentSlot slot) {
		switch (slot) {
		case HAND:
			((CraftPlayer) player).getHandle().swingHand(EnumHand.MAIN_HAND);
			break;
		case OFF_HAND:
			((CraftPlayer) player).getHandle().swingHand(EnumHand.OFF_HAND);
			break;
		}
	}

	@Override
	public void setEntityPosition(org.bukkit.entity.Entity entity, double x, double y, double z, double yaw, double pitch) {
		net.minecraft.server.v1_16_R1.Entity ent = ((CraftEntity) entity).getHandle();
		ent.setPositionRotation(x, y, z, (float) yaw, (float) pitch);
	}

	@Override
	public void setInvisible(org.bukkit.entity.Entity entity, boolean invisible) {
		net.minecraft.server.v1_16_R1.Entity ent = ((CraftEntity) entity).getHandle();
		ent.setInvisible(invisible);
	}

	@Override
	public void forceTeleport(ModeledEntity model, org.bukkit.entity.Entity entity) {
		net.minecraft.server.v1_16_R1.Entity ent = ((CraftEntity) entity).getHandle();
		// One teleport packet built from the handle's current state goes to every player in range.
		// It does not go through the channel handlers, and the player list is not filtered.
		PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(ent);
		for (Player player : model.getPlayerInRange())
			((CraftPlayer) player).getHandle().playerConnection.sendPacket((Packet) tpA);
	}

	@Override
	public void setStepHeight(org.bukkit.entity.Entity entity, double height) {
		((CraftEntity) entity).getHandle().G = (float) height;
	}

	@Override
	public double getLastX(org.bukkit.entity.Entity entity) {
		return ((CraftEntity) entity).getHandle().lastX;
	}

	@Override
	public double getLastY(org.bukkit.entity.Entity entity) {
		return ((CraftEntity) entity).getHandle().lastY;
	}

	@Override
	public double getLastZ(org.bukkit.entity.Entity entity) {
		return ((CraftEntity) entity).getHandle().lastZ;
	}

	@Override
	public double getWantedX(org.bukkit.entity.Entity entity) {
		ControllerMove c = getMoveControl(entity);
		return c == null ? entity.getLocation().getX() : c.d();
	}

	@Override
	public double getWantedY(org.bukkit.entity.Entity entity) {
		ControllerMove c = getMoveControl(entity);
		return c == null ? entity.getLocation().getY() : c.e();
	}

	@Override
	public double getWantedZ(org.bukkit.entity.Entity entity) {
		ControllerMove c = getMoveControl(entity);
		return c == null ? entity.getLocation().getZ() : c.f();
	}

	@Override
	public boolean isDead(org.bukkit.entity.Entity entity) {
		return ((CraftEntity) entity).getHandle().dead;
	}

	@Override
	public WrapperArmorStand createBoneArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
		switch (mode) {
		case A:
			return new PacketArmorStandA(location, model);
		case B:
			return new PacketArmorStandB(location, model);
		}
		return null;
	}

	@Override
	public WrapperArmorStand createVFXArmorStand(VFXEntity entity, ConfigManager.AnimationMode mode) {
		return null;
	}

	@Override
	public INameTag createNameTagArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
		switch (mode) {
		case A:
			return new PacketNameTagA(location, model);
		case B:
			return new PacketNameTagB(location, model);
		}
		return null;
	}

	@Override
	public IMount createMountArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
		switch (mode) {
		case A:
			return new PacketMountA(location, model);
		case B:
			return new PacketMountB(location, model);
		}
		return null;
	}

	@Override
	public IHitbox createSubHitbox(Location location, PartEntity model, IHitboxActionListener listener, float width,
			float height, float depth) {
		// The hitbox is attached to the entity behind the part's modeled entity. It is only
		// created when that entity is a LivingEntity; otherwise the method returns null.
		BaseEntity<?> base = model.getActiveModel().getModeledEntity().getEntity();
		if (base.getBase() instanceof LivingEntity) {
			return new HitboxEntity(location, (LivingEntity) base.getBase(), listener, width, height, depth);
		}
		return null;
	}

	@Override
	public OrientedBoundingBox getOrientedBoundingBox(org.bukkit.entity.Entity entity) {
		// An oriented box exists only when the entity's current bounding box is the OBB subclass.
		// A plain axis-aligned box yields null.
		AxisAlignedBB aabb = ((CraftEntity) entity).getHandle().getBoundingBox();
		if (!(aabb instanceof OBB))
			return null;
		return ((OBB) aabb).getBukkit();
	}

	@Override
	public WrapperMoveController overrideMoveController(ModeledEntity model) {
		if (!model.getEntity().isLivingEntity()) {
			return null;
		}
		EntityLiving living = ((CraftLivingEntity) model.getEntity().getBase()).getHandle();
		if (living instanceof EntityInsentient) {
			return new MEMoveController((EntityInsentient) living, model);
		}
		return null;
	}

	@Override
	public WrapperLookController overrideLookController(ModeledEntity model) {
		if (!model.getEntity().isLivingEntity()) {
			return null;
		}
		EntityLiving living = ((CraftLivingEntity) model.getEntity().getBase()).getHandle();
		if (living instanceof EntityInsentient) {
			return new MELookController((EntityInsentient) living, model);
		}
		return null;
	}

	@Override
	public WrapperRangeManager wrapRangeManager(ModeledEntity model) {
		WorldServer level = ((CraftWorld) model.getEntity().getLocation().getWorld()).getHandle();
		PlayerChunkMap.EntityTracker trackedEntity = level.getChunkProvider().playerChunkMap.trackedEntities
				.get(model.getEntity().getEntityId());
		if (trackedEntity == null) {
			return new DefaultRangeManager();
		}
		return new RangeManager(trackedEntity);
	}

	@Override
	public WrapperRangeManager wrapRangeManager(World world, int entId) {
		WorldServer level = ((CraftWorld) world).getHandle();
		PlayerChunkMap.EntityTracker trackedEntity = level.getChunkProvider().playerChunkMap.trackedEntities.get(entId);
		if (trackedEntity == null) {
			return new DefaultRangeManager();
		}
		return new RangeManager(trackedEntity);
	}

	/**
	 * Returns the world's tracker for this entity id, or null when the entity is not tracked. Both
	 * Bukkit-entity spawn and despawn methods return early on that null.
	 */
	protected PlayerChunkMap.EntityTracker getRangeManager(org.bukkit.entity.Entity entity) {
		WorldServer level = ((CraftWorld) entity.getLocation().getWorld()).getHandle();
		return level.getChunkProvider().playerChunkMap.trackedEntities.get(entity.getEntityId());
	}

	/**
	 * Returns null for entities that are not EntityInsentient. The getWanted methods treat that
	 * null as the cue to fall back to the current location.
	 */
	protected ControllerMove getMoveControl(org.bukkit.entity.Entity entity) {
		net.minecraft.server.v1_16_R1.Entity en = ((CraftEntity) entity).getHandle();
		if (!(en instanceof EntityInsentient)) {
			return null;
		}
		EntityInsentient mob = (EntityInsentient) en;
		return mob.getControllerMove();
	}

	// Use-entity packet that hands the server a fixed target entity instead of resolving it by id
	public static class PacketPlayInUseModelEntity extends PacketPlayInUseEntity {
		/**
		 * A single shared zero vector, returned by d() for every instance, so each packet reports
		 * a zero interaction point.
		 */
		private static final Vec3D zero = new Vec3D(0.0D, 0.0D, 0.0D);
		private final net.minecraft.server.v1_16_R1.Entity entity;
		private final EnumHand hand;
		private final boolean sneak;
		private final EnumEntityUseAction action;

		/**
		 * All values are fixed at construction and only returned by the accessor overrides below.
		 */
		public PacketPlayInUseModelEntity(net.minecraft.server.v1_16_R1.Entity entity, EnumHand hand, EnumEntityUseAction action,
										  boolean sneak) {
			this.entity = entity;
			this.hand = hand;
			this.action = action;
			this.sneak = sneak;
		}

		/**
		 * The world argument is ignored, so the stored entity is returned even if the id would not
		 * resolve in that world.
		 */
		public net.minecraft.server.v1_16_R1.Entity a(net.minecraft.server.v1_16_R1.World world) {
			return this.entity;
		}

		public EnumEntityUseAction b() {
			return this.action;
		}

		public EnumHand c() {
			return this.hand;
		}

		/**
		 * Always returns the shared zero vector, whichever action the packet carries.
		 */
		public Vec3D d() {
			return zero;
		}

		/**
		 * Reports the sneak flag captured from the player when the packet was built.
		 */
		public boolean e() {
			return this.sneak;
		}
	}
}
