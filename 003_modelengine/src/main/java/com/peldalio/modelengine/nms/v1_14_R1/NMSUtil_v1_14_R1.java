/*
 * Bridges the engine's version-neutral NMSUtils calls to the v1_14_R1 server internals by casting
 * Bukkit objects to their CraftBukkit handles. Each player must first go through injectPlayer,
 * which stores an MEChannelHandler in the shared handlers map and places it in the player's Netty
 * pipeline. The packet-sending methods then look up that handler for each viewer in range, skip
 * viewers without one, add the packet to the handler's packet collection and send it.
 * Tracker-based methods instead go through the world's tracked-entity map, and the factory methods
 * pick a packet-entity class by animation mode.
 */
package com.peldalio.modelengine.nms.v1_14_R1;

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
import com.peldalio.modelengine.nms.v1_14_R1.controller.MELookController;
import com.peldalio.modelengine.nms.v1_14_R1.controller.MEMoveController;
import com.peldalio.modelengine.nms.v1_14_R1.hitbox.HitboxEntity;
import com.peldalio.modelengine.nms.v1_14_R1.hitbox.OBB;
import com.peldalio.modelengine.nms.v1_14_R1.packet.MEChannelHandler;
import com.peldalio.modelengine.nms.v1_14_R1.packet.entity.PacketArmorStandA;
import com.peldalio.modelengine.nms.v1_14_R1.packet.entity.PacketArmorStandB;
import com.peldalio.modelengine.nms.v1_14_R1.packet.entity.PacketMountA;
import com.peldalio.modelengine.nms.v1_14_R1.packet.entity.PacketMountB;
import com.peldalio.modelengine.nms.v1_14_R1.packet.entity.PacketNameTagA;
import com.peldalio.modelengine.nms.v1_14_R1.packet.entity.PacketNameTagB;
import com.peldalio.modelengine.nms.v1_14_R1.packet.entity.RangeManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.v1_14_R1.AxisAlignedBB;
import net.minecraft.server.v1_14_R1.ControllerMove;
import net.minecraft.server.v1_14_R1.EntityInsentient;
import net.minecraft.server.v1_14_R1.EntityLiving;
import net.minecraft.server.v1_14_R1.EntityPlayer;
import net.minecraft.server.v1_14_R1.EntitySize;
import net.minecraft.server.v1_14_R1.EnumHand;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.NetworkManager;
import net.minecraft.server.v1_14_R1.Packet;
import net.minecraft.server.v1_14_R1.PacketListenerPlayOut;
import net.minecraft.server.v1_14_R1.PacketPlayInUseEntity;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_14_R1.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_14_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_14_R1.PlayerChunkMap;
import net.minecraft.server.v1_14_R1.Vec3D;
import net.minecraft.server.v1_14_R1.WorldServer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class NMSUtil_v1_14_R1 implements NMSUtils {
	/**
	 * Keyed by Bukkit Player and shared between the server thread (inject and send paths) and each
	 * channel's event loop (removal), hence the concurrent map; injecting the same player again
	 * replaces its entry.
	 */
	private final Map<Player, MEChannelHandler> handlers = new ConcurrentHashMap<>();

	@Override
	public void init() {}

	@Override
	public void injectPlayer(Player target) {
		// The handle's connection channel is reached through playerConnection.networkManager, so
		// the player must already have a live connection.
		EntityPlayer player = (((CraftPlayer)target).getHandle());
		MEChannelHandler handler = new MEChannelHandler(player);
		handlers.put(target, handler);

		ChannelPipeline pipeline = player.playerConnection.networkManager.channel.pipeline();
		// Scans the pipeline for the handler that is the NetworkManager instance and inserts
		// before it. If none is found, the handler is still in the map but never joins the
		// pipeline.
		for (String name : pipeline.toMap().keySet())
			if (pipeline.get(name) instanceof NetworkManager) {
				pipeline.addBefore(name, "model_engine_packet_handler", handler);
				break;
			}
	}

	@Override
	public void removePlayer(Player target) {
		// The map entry and the pipeline handler are removed on the channel's own event loop, so
		// the pipeline is changed on its Netty thread. Until that task runs, sends still find the
		// handler.
		Channel channel = ((CraftPlayer)target).getHandle().playerConnection.networkManager.channel;
		channel.eventLoop().submit(() -> {
			handlers.remove(target);
			channel.pipeline().remove("model_engine_packet_handler");
			return null;
		});
	}

	@Override
	public void setEntitySize(Entity entity, float x, float y, float height) {
		try {
			net.minecraft.server.v1_14_R1.Entity handle = ((CraftEntity)entity).getHandle();
			// Example: x = 1, y = 2 at (10, 64, 10) gives a box from (9.5, 64, 9.5) to (10.5, 66,
			// 10.5).
			handle.a(new AxisAlignedBB(handle.locX - x / 2, handle.locY, handle.locZ - x / 2,
					handle.locX + x / 2, handle.locY + y, handle.locZ + x / 2));
			// headHeight and size are written by reflection. If access fails the error is only
			// printed, and the bounding box set above stays changed.
			FieldUtils.getField(net.minecraft.server.v1_14_R1.Entity.class, "headHeight").setFloat(handle, height);
			FieldUtils.getField(net.minecraft.server.v1_14_R1.Entity.class, "size").set(handle, new EntitySize(x, y, false));
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
    public void sendSpawnPacket(ModeledEntity entity) {
		// Only wrapped Bukkit entities are handled; any other base returns without sending.
		if (!(entity.getEntity() instanceof BukkitEntity))
			return;

		Packet<PacketListenerPlayOut> packet;
		// Living entities need the living spawn packet, so the packet type follows isLivingEntity
		// and the handle is cast to match. One packet object is built and shared by every viewer.
		if (entity.getEntity().isLivingEntity())
			packet = (Packet<PacketListenerPlayOut>) new PacketPlayOutSpawnEntityLiving(((CraftLivingEntity)entity.getEntity().getBase()).getHandle());
		else
			packet = (Packet<PacketListenerPlayOut>) new PacketPlayOutSpawnEntity(((CraftEntity)entity.getEntity().getBase()).getHandle());

		for (Player player : entity.getPlayerInRange()) {
			// The modeled entity itself never gets its own spawn packet, and null viewers are
			// skipped.
			if (player == null || entity.getEntity().getBase() == player)
				continue;

			MEChannelHandler handler = handlers.get(player);
			if (handler == null)
				continue;

			// The packet goes into the handler's collection before it is sent, so it is already
			// recorded when the send passes through that player's pipeline.
			handler.packet.add(packet);
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
		}
	}

	@Override
	public void sendSpawnPacket(Entity entity) {
		// Defers to the server's tracker for this entity, so only players it tracks receive the
		// packet; untracked entities get nothing.
		PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
		if (tracker != null)
			tracker.broadcast(((CraftEntity)entity).getHandle().N());
	}

	@Override
	public void sendDespawnPacket(ModeledEntity entity) {
		if (!(entity.getEntity() instanceof BukkitEntity))
			return;

		// The entity id is narrowed to int because the destroy packet takes int ids. The same
		// viewer filtering as the spawn path applies.
		PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy((int)entity.getEntity().getEntityId());

		for (Player player : entity.getPlayerInRange()) {
			if (player == null || entity.getEntity().getBase() == player)
				continue;

			MEChannelHandler handler = handlers.get(player);
			if (handler == null)
				continue;

			handler.packet.add(packet);
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
		}
	}

	@Override
	public void sendDespawnPacket(VFXEntity entity) {
		if (!(entity.getEntity() instanceof BukkitEntity))
			return;

		// Same flow as the ModeledEntity overload, using the VFX entity's id and viewer list.
		PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy((int)entity.getEntity().getEntityId());

		for (Player player : entity.getPlayerInRange()) {
			if (player == null || entity.getEntity().getBase() == player)
				continue;

			MEChannelHandler handler = handlers.get(player);
			if (handler == null)
				continue;

			handler.packet.add(packet);
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
		}
	}

	@Override
	public void sendDespawnPacket(Entity entity) {
		// Lets the tracker handle the despawn; an untracked entity is silently ignored.
		PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
		if (tracker != null)
			tracker.a();
	}

	@Override
    public void sendPlayerSpawnPacket(ModeledEntity entity) {
		// Only player-backed models are respawned this way; everything else returns without
		// sending.
		if (!(entity.getEntity() instanceof BukkitPlayer))
			return;

		EntityPlayer player = ((CraftPlayer)entity.getEntity().getBase()).getHandle();
		PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(player);
		// All packets are built once from the player's current state, then reused for every
		// viewer.
		PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(player.getId(), player.getDataWatcher(), true);
		PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(player.getId(), player.getAttributeMap().a());
		List<PacketPlayOutEntityEquipment> equip = new ArrayList<>();
		for (EnumItemSlot slot : EnumItemSlot.values())
			equip.add(new PacketPlayOutEntityEquipment(player.getId(), slot, player.getEquipment(slot)));
		// Yaw in degrees is scaled to a byte of 256 steps per turn. For example, 90 degrees gives
		// 64, and 270 gives 192, which wraps to -64 in the byte.
		PacketPlayOutEntityHeadRotation rotation = new PacketPlayOutEntityHeadRotation(player, (byte)(player.yaw * 256.0F / 360.0F));

		for (Player p : entity.getPlayerInRange()) {
			if (p == null || entity.getEntity().getBase() == p)
				continue;

			MEChannelHandler handler = handlers.get(p);
			if (handler == null)
				continue;

			// Only the spawn packet is added to the handler's collection. The spawn is sent first
			// so the viewer knows the entity before its metadata, attributes, equipment and head
			// rotation arrive.
			handler.packet.add(spawn);
			((CraftPlayer)p).getHandle().playerConnection.sendPacket(spawn);
			((CraftPlayer)p).getHandle().playerConnection.sendPacket(emd);
			((CraftPlayer)p).getHandle().playerConnection.sendPacket(ua);
			for (PacketPlayOutEntityEquipment eeq : equip)
				((CraftPlayer)p).getHandle().playerConnection.sendPacket(eeq);
			((CraftPlayer)p).getHandle().playerConnection.sendPacket(rotation);
		}
	}

	@Override
    public void sendPlayerDespawnPacket(ModeledEntity entity) {
		// Player despawn uses the generic path, so its BukkitEntity check and viewer filtering
		// apply here too.
		sendDespawnPacket(entity);
	}

	@Override
	public void playerAttackEntity(Player player, Entity entity) {
		EntityPlayer handle = ((CraftPlayer)player).getHandle();
		net.minecraft.server.v1_14_R1.Entity hitbox = ((CraftEntity)entity).getHandle();
		// The attack runs on the server-side player handle against the target's handle, as if the
		// player had struck it directly.
		handle.attack(hitbox);
	}

	@Override
	public void playerInteractEntity(Player player, Entity entity, org.bukkit.inventory.EquipmentSlot bukkitSlot) {
		EntityPlayer handle = ((CraftPlayer)player).getHandle();
		net.minecraft.server.v1_14_R1.Entity hitbox = ((CraftEntity)entity).getHandle();
		EnumHand slot;
		// Only the main hand and off hand map to a hand; any other slot returns without
		// interacting.
		switch (bukkitSlot) {
			case HAND:
				slot = EnumHand.MAIN_HAND;
				break;
			case OFF_HAND:
				slot = EnumHand.OFF_HAND;
				break;
			default:
				return;
		}
		// Both an INTERACT and an INTERACT_AT packet are built and fed to the player's connection
		// in that order, as if they had come from the client. The subclass hands the target entity
		// over directly instead of an id.
		PacketPlayInUseEntity click1 = new PacketPlayInUseModelEntity(hitbox, slot, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, player.isSneaking());
		PacketPlayInUseEntity click2 = new PacketPlayInUseModelEntity(hitbox, slot, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, player.isSneaking());
		handle.playerConnection.a(click1);
		handle.playerConnection.a(click2);
	}

	@Override
	public void playerSwingArm(Player player, EquipmentSlot slot) {
		// Slots other than the two hands are ignored.
		switch (slot) {
			case HAND:
				((CraftPlayer)player).getHandle().a(EnumHand.MAIN_HAND);
				break;
			case OFF_HAND:
				((CraftPlayer)player).getHandle().a(EnumHand.OFF_HAND);
				break;
		}
	}

	@Override
	public void setEntityPosition(Entity entity, double x, double y, double z, double yaw, double pitch) {
		net.minecraft.server.v1_14_R1.Entity handle = ((CraftEntity)entity).getHandle();
		// Yaw and pitch are narrowed to float for the handle.
		handle.setPositionRotation(x, y, z, (float)yaw, (float)pitch);
	}

	@Override
	public void setInvisible(Entity entity, boolean flag) {
		net.minecraft.server.v1_14_R1.Entity handle = ((CraftEntity)entity).getHandle();
		handle.setInvisible(flag);
	}

	@Override
	public void forceTeleport(ModeledEntity model, Entity entity) {
		net.minecraft.server.v1_14_R1.Entity handle = ((CraftEntity)entity).getHandle();
		// One teleport packet from the entity's current position goes to every player in range,
		// with no handler lookup or null check.
		PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(handle);
		for (Player player : model.getPlayerInRange())
			((CraftPlayer)player).getHandle().playerConnection.sendPacket(tpA);
	}

	@Override
	public void setStepHeight(Entity entity, double height) {
		((CraftEntity)entity).getHandle().K = (float)height;
	}

	@Override
	public double getLastX(Entity entity) {
		return ((CraftEntity)entity).getHandle().lastX;
	}

	@Override
	public double getLastY(Entity entity) {
		return ((CraftEntity)entity).getHandle().lastY;
	}

	@Override
	public double getLastZ(Entity entity) {
		return ((CraftEntity)entity).getHandle().lastZ;
	}

	@Override
	public double getWantedX(Entity entity) {
		ControllerMove controller = getMoveControl(entity);
		// Without a move controller (a non-mob), the wanted position falls back to the entity's
		// current location; the same holds for Y and Z below.
		return controller == null ? entity.getLocation().getX() : controller.d();
	}

	@Override
	public double getWantedY(Entity entity) {
		ControllerMove controller = getMoveControl(entity);
		return controller == null ? entity.getLocation().getY() : controller.e();
	}

	@Override
	public double getWantedZ(Entity entity) {
		ControllerMove controller = getMoveControl(entity);
		return controller == null ? entity.getLocation().getZ() : controller.f();
	}

	@Override
    public boolean isDead(Entity entity) {
		return ((CraftEntity)entity).getHandle().dead;
	}

	@Override
    public WrapperArmorStand createBoneArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
		// Modes other than A and B fall through to null.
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
    public IHitbox createSubHitbox(Location location, PartEntity model, IHitboxActionListener listener, float width, float height, float depth) {
		BaseEntity<?> base = model.getActiveModel().getModeledEntity().getEntity();
		// A sub-hitbox is only built when the modeled entity's base is a LivingEntity; otherwise
		// this returns null.
		if (!(base.getBase() instanceof LivingEntity))
			return null;
		return new HitboxEntity(location, (LivingEntity)base.getBase(), listener, width, height, depth);
	}

    @Override
    public OrientedBoundingBox getOrientedBoundingBox(Entity entity) {
		AxisAlignedBB aabb = ((CraftEntity)entity).getHandle().getBoundingBox();
		// Only entities whose bounding box was replaced by an OBB have an oriented box; any plain
		// box gives null.
		if (!(aabb instanceof OBB))
			return null;

		return ((OBB)aabb).getBukkit();
    }

	@Override
    public WrapperMoveController overrideMoveController(ModeledEntity model) {
		if (!model.getEntity().isLivingEntity()) return null;
		EntityLiving living = ((CraftLivingEntity)model.getEntity().getBase()).getHandle();
		// Only mob handles (EntityInsentient) have a move controller to replace; other living
		// entities and non-living ones give null.
		if (living instanceof EntityInsentient)
			return new MEMoveController((EntityInsentient)living, model);
		return null;
	}

	@Override
    public WrapperLookController overrideLookController(ModeledEntity model) {
		if (!model.getEntity().isLivingEntity()) return null;
		EntityLiving living = ((CraftLivingEntity)model.getEntity().getBase()).getHandle();
		if (living instanceof EntityInsentient)
			return new MELookController((EntityInsentient)living, model);
		return null;
	}

	@Override
	public WrapperRangeManager wrapRangeManager(ModeledEntity model) {
		WorldServer level = ((CraftWorld)model.getEntity().getLocation().getWorld()).getHandle();
		PlayerChunkMap.EntityTracker trackedEntity = level.getChunkProvider().playerChunkMap.trackedEntities.get(model.getEntity().getEntityId());
		// Untracked entities get a DefaultRangeManager rather than null, so callers always receive
		// a manager.
		if (trackedEntity == null) return new DefaultRangeManager();
		return new RangeManager(trackedEntity);
	}

	@Override
	public WrapperRangeManager wrapRangeManager(World world, int entId) {
		WorldServer level = ((CraftWorld)world).getHandle();
		PlayerChunkMap.EntityTracker trackedEntity = level.getChunkProvider().playerChunkMap.trackedEntities.get(entId);
		if (trackedEntity == null) return new DefaultRangeManager();
		return new RangeManager(trackedEntity);
	}

	/**
	 * Returns null when the world is not tracking the entity, which both tracker-based send
	 * methods check.
	 */
	protected PlayerChunkMap.EntityTracker getRangeManager(Entity entity) {
		WorldServer level = ((CraftWorld)entity.getLocation().getWorld()).getHandle();
		return level.getChunkProvider().playerChunkMap.trackedEntities.get(entity.getEntityId());
	}

	protected ControllerMove getMoveControl(Entity entity) {
		net.minecraft.server.v1_14_R1.Entity handle = ((CraftEntity)entity).getHandle();
		// Only EntityInsentient handles have a move controller; null tells the getWanted methods
		// to fall back.
		if (!(handle instanceof EntityInsentient)) return null;
		EntityInsentient mob = (EntityInsentient) handle;
		return mob.getControllerMove();
	}

	/**
	 * A use-entity packet built on the server side, whose overridden accessors return the given
	 * entity, action and hand directly instead of values read from a client.
	 */
	public static class PacketPlayInUseModelEntity extends PacketPlayInUseEntity {
		/**
		 * One shared zero vector is returned as the interaction position for every packet.
		 */
		private final static Vec3D zero = new Vec3D(0,0,0);
		private final net.minecraft.server.v1_14_R1.Entity entity;
		private final EnumHand hand;
		private final EnumEntityUseAction action;

		public PacketPlayInUseModelEntity(net.minecraft.server.v1_14_R1.Entity entity, EnumHand hand, EnumEntityUseAction action, boolean sneaking) {
			this.entity = entity;
			this.hand = hand;
			this.action = action;
		}

		/**
		 * The world argument is ignored, and the stored entity is returned whatever world is
		 * passed.
		 */
		public net.minecraft.server.v1_14_R1.Entity a(net.minecraft.server.v1_14_R1.World world) {
			return entity;
		}

		public EnumEntityUseAction b() {
			return action;
		}

		public EnumHand c() {
			return hand;
		}

		public Vec3D d() {
			return zero;
		}
	}
}
