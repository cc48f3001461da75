/*
 * Bridges the plugin's model API to the 1.15 server internals: each method casts Bukkit objects to
 * their CraftBukkit types, works on the underlying server handle, and sends or feeds server
 * packets. Per-player packet handlers are put into each client's network pipeline by injectPlayer
 * and kept in one shared map, and every send method that takes a ModeledEntity or VFXEntity skips
 * players missing from that map, so a player must be injected before they receive those packets.
 * Other methods read or write handle fields, build armor stand, name tag, mount and hitbox
 * wrappers chosen by animation mode, and look up the world's entity tracker to wrap or drive it.
 */
package com.peldalio.modelengine.nms.v1_15_R1;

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
import com.peldalio.modelengine.nms.v1_15_R1.controller.MELookController;
import com.peldalio.modelengine.nms.v1_15_R1.controller.MEMoveController;
import com.peldalio.modelengine.nms.v1_15_R1.hitbox.HitboxEntity;
import com.peldalio.modelengine.nms.v1_15_R1.hitbox.OBB;
import com.peldalio.modelengine.nms.v1_15_R1.packet.MEChannelHandler;
import com.peldalio.modelengine.nms.v1_15_R1.packet.entity.PacketArmorStandA;
import com.peldalio.modelengine.nms.v1_15_R1.packet.entity.PacketArmorStandB;
import com.peldalio.modelengine.nms.v1_15_R1.packet.entity.PacketMountA;
import com.peldalio.modelengine.nms.v1_15_R1.packet.entity.PacketMountB;
import com.peldalio.modelengine.nms.v1_15_R1.packet.entity.PacketNameTagA;
import com.peldalio.modelengine.nms.v1_15_R1.packet.entity.PacketNameTagB;
import com.peldalio.modelengine.nms.v1_15_R1.packet.entity.RangeManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.v1_15_R1.AxisAlignedBB;
import net.minecraft.server.v1_15_R1.ControllerMove;
import net.minecraft.server.v1_15_R1.EntityInsentient;
import net.minecraft.server.v1_15_R1.EntityLiving;
import net.minecraft.server.v1_15_R1.EntityPlayer;
import net.minecraft.server.v1_15_R1.EntitySize;
import net.minecraft.server.v1_15_R1.EnumHand;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.NetworkManager;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketListenerPlayOut;
import net.minecraft.server.v1_15_R1.PacketPlayInUseEntity;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_15_R1.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_15_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_15_R1.PlayerChunkMap;
import net.minecraft.server.v1_15_R1.Vec3D;
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Casts here throw ClassCastException if a Bukkit object is not backed by the matching CraftBukkit
 * class, so callers must pass live server objects.
 */
public class NMSUtil_v1_15_R1 implements NMSUtils {

    /**
     * Written by injectPlayer on the caller's thread and cleared by a task that removePlayer runs
     * on the channel's event loop, so the map is read and written from more than one thread, hence
     * the concurrent map.
     */
    private final Map<Player, MEChannelHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Intentionally empty; all state this class needs is the handler map built at construction.
     */
    @Override
    public void init() {

    }

    @Override
    public void injectPlayer(Player player) {
        // The handler wraps the player's server handle and is stored before the pipeline is
        // searched, so it is in the map even if no insertion point is found.
        EntityPlayer ply = ((CraftPlayer) player).getHandle();
        MEChannelHandler cdh = new MEChannelHandler(ply);
        handlers.put(player, cdh);
        ChannelPipeline pipeline = ply.playerConnection.networkManager.channel.pipeline();
        // Walks the pipeline's handler names in order and inserts before the first handler that is
        // the NetworkManager, then stops; if no handler matches, nothing is added to the pipeline.
        for(String name : pipeline.toMap().keySet()) {
            if(pipeline.get(name) instanceof NetworkManager) {
                pipeline.addBefore(name, "model_engine_packet_handler", cdh);
                break;
            }
        }
    }

    @Override
    public void removePlayer(Player player) {
        Channel channel = ((CraftPlayer)player).getHandle().playerConnection.networkManager.channel;
        // The removal is queued on the channel's own event loop instead of run inline, so the map
        // entry and pipeline handler stay in place until that task runs; the lambda returns null
        // so it is submitted as a Callable.
        channel.eventLoop().submit(() ->{
            handlers.remove(player);

            channel.pipeline().remove("model_engine_packet_handler");
            return null;
        });
    }

    @Override
    public void setEntitySize(Entity entity, float x, float y, float height) {

        try {
            net.minecraft.server.v1_15_R1.Entity ent = ((CraftEntity)entity).getHandle();
            // Builds a box of width x on both horizontal axes centred on the entity and of height
            // y from its feet, then passes it to ent.a; for x = 1, y = 2 at (10, 64, 10) the box
            // spans 9.5 to 10.5, 64 to 66 and 9.5 to 10.5.
            ent.a(new AxisAlignedBB(ent.locX()-(double)x / 2.0D, ent.locY(), ent.locZ()-(double)x / 2.0D, ent.locX()+(double)x / 2.0D, ent.locY()+(double)y, ent.locZ()+(double)x / 2.0D));
            // Both fields are written by reflection; if either write throws IllegalAccessException
            // the trace is printed and the method returns, leaving any earlier step in place.
            FieldUtils.getField(net.minecraft.server.v1_15_R1.Entity.class, "headHeight").setFloat(ent, height);
            FieldUtils.getField(net.minecraft.server.v1_15_R1.Entity.class, "size").set(ent, new EntitySize(x, y, false));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendSpawnPacket(ModeledEntity entity) {
        // Only Bukkit-backed entities are handled; any other base entity kind returns without
        // sending anything.
        if(!(entity.getEntity() instanceof BukkitEntity))
            return;
        Packet<PacketListenerPlayOut> packet;
        // Living entities need the living-entity spawn packet, all others the generic spawn
        // packet; the same packet instance is reused for every recipient.
        if(entity.getEntity().isLivingEntity()) {
            packet = new PacketPlayOutSpawnEntityLiving(
                    ((CraftLivingEntity)entity.getEntity().getBase()).getHandle());
        } else {
            packet = new PacketPlayOutSpawnEntity(((CraftEntity)entity.getEntity().getBase()).getHandle());
        }

        for(Player player : entity.getPlayerInRange()) {
            // Null slots are skipped, and so is the entity itself when it is a player, so a player
            // is never sent a spawn for their own entity.
            if(player == null || entity.getEntity().getBase() == player)
                continue;

            MEChannelHandler handler = handlers.get(player);
            if(handler == null)
                continue;

            // Each packet is added to the recipient handler's packet collection before it is sent
            // through the player's connection; players without a handler get neither.
            handler.packet.add(packet);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
        }
    }

    @Override
    public void sendSpawnPacket(Entity entity) {
        // Relies on the tracker lookup, which yields null when the world does not track this
        // entity id.
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if(tracker == null)
            return;
        // Hands whatever the handle's L() returns to the tracker's broadcast, so recipients are
        // chosen by the server tracker, not by a model's range list.
        tracker.broadcast(((CraftEntity)entity).getHandle().L());
    }

    @Override
    public void sendDespawnPacket(ModeledEntity entity) {
        if(!(entity.getEntity() instanceof BukkitEntity))
            return;
        // One destroy packet built from the entity id is shared by all recipients, with the same
        // null, self and missing-handler skips as the spawn path.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntity().getEntityId());

        for(Player player : entity.getPlayerInRange()) {
            if(player == null || entity.getEntity().getBase() == player)
                continue;

            MEChannelHandler handler = handlers.get(player);
            if(handler == null)
                continue;

            handler.packet.add(packet);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
        }
    }

    @Override
    public void sendDespawnPacket(VFXEntity entity) {
        if(!(entity.getEntity() instanceof BukkitEntity))
            return;

        // Same destroy logic as the ModeledEntity overload, but the recipient list comes from the
        // VFX entity's range.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntity().getEntityId());
        for(Player player : entity.getPlayerInRange()) {
            if(player == null || entity.getEntity().getBase() == player)
                continue;

            MEChannelHandler handler = handlers.get(player);
            if(handler == null)
                continue;

            handler.packet.add(packet);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
        }
    }

    @Override
    public void sendDespawnPacket(Entity entity) {
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if(tracker == null)
            return;
        // Calls the tracker's a() instead of building a packet, so this overload sends nothing
        // itself when the entity is untracked.
        tracker.a();
    }

    @Override
    public void sendPlayerSpawnPacket(ModeledEntity entity) {
        // Only player-backed models take this path; any other base entity returns immediately.
        if(!(entity.getEntity() instanceof BukkitPlayer))
            return;

        EntityPlayer nmsPlayer = ((CraftPlayer) entity.getEntity().getBase()).getHandle();

        // All packets are built once up front from the player handle's current state and the same
        // instances go to every viewer.
        PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(nmsPlayer);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(nmsPlayer.getId(), nmsPlayer.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(nmsPlayer.getId(),
                nmsPlayer.getAttributeMap().a());
        List<PacketPlayOutEntityEquipment> equip = new ArrayList<>();

        // One equipment packet is made per slot constant, so every slot is sent, including empty
        // ones.
        for(EnumItemSlot slot : EnumItemSlot.values())
            equip.add(new PacketPlayOutEntityEquipment(nmsPlayer.getId(), slot, nmsPlayer.getEquipment(slot)));

        // Yaw in degrees is scaled to a byte where 256 steps make a full turn: yaw 90 gives 64,
        // while yaw 180 gives 128.0, which the cast wraps to -128.
        PacketPlayOutEntityHeadRotation rotation = new PacketPlayOutEntityHeadRotation(nmsPlayer,
                (byte) (nmsPlayer.yaw * 256.0F / 360.0F));

        for(Player player : entity.getPlayerInRange()) {
            if(player == null || entity.getEntity().getBase() == player)
                continue;

            MEChannelHandler handler = handlers.get(player);
            if(handler == null)
                continue;

            // Only the spawn packet is added to the handler's collection; the metadata, attribute,
            // equipment and head-rotation packets that follow are sent without being added. Spawn
            // goes first so the later packets refer to an entity the client already has.
            handler.packet.add(spawn);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(spawn);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(emd);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(ua);
            for(PacketPlayOutEntityEquipment eeq : equip)
                ((CraftPlayer) player).getHandle().playerConnection.sendPacket(eeq);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(rotation);
        }
    }

    @Override
    public void sendPlayerDespawnPacket(ModeledEntity entity) {
        // Reuses the ModeledEntity destroy path, with its BukkitEntity check and recipient
        // filters.
        sendDespawnPacket(entity);
    }

    @Override
    public void playerAttackEntity(Player player, Entity entity) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        net.minecraft.server.v1_15_R1.Entity ent = ((CraftEntity) entity).getHandle();
        // Runs the server's own attack logic with the player as attacker and the handle as target.
        entityPlayer.attack(ent);
    }

    @Override
    public void playerInteractEntity(Player player, Entity entity, EquipmentSlot slot) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        net.minecraft.server.v1_15_R1.Entity ent = ((CraftEntity) entity).getHandle();
        EnumHand hand;
        // Only the two hand slots map to a hand; armor slots return without sending anything.
        switch (slot) {
            case HAND -> hand = EnumHand.MAIN_HAND;
            case OFF_HAND -> hand = EnumHand.OFF_HAND;
            default -> { return;}
        }

        // Two use packets are built, one with INTERACT and one with INTERACT_AT, both using the
        // custom packet type so the target is the given handle itself.
        PacketPlayInUseModelEntity click1 = new PacketPlayInUseModelEntity(ent, hand,
                PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, player.isSneaking());
        PacketPlayInUseModelEntity click2 = new PacketPlayInUseModelEntity(ent, hand,
                PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, player.isSneaking());

        // The INTERACT packet is passed to the connection's a() before the INTERACT_AT packet,
        // keeping that order for every call.
        entityPlayer.playerConnection.a(click1);
        entityPlayer.playerConnection.a(click2);
    }

    @Override
    public void playerSwingArm(Player player, EquipmentSlot slot) {
        // Slots other than the two hands match no case, so the switch does nothing for them.
        switch (slot) {
            case HAND -> ((CraftPlayer) player).getHandle().a(EnumHand.MAIN_HAND);
            case OFF_HAND -> ((CraftPlayer) player).getHandle().a(EnumHand.OFF_HAND);
        }
    }

    @Override
    public void setEntityPosition(Entity entity, double x, double y, double z, double yaw, double pitch) {
        net.minecraft.server.v1_15_R1.Entity ent = ((CraftEntity) entity).getHandle();
        // Yaw and pitch are narrowed from double to float before being stored on the handle.
        ent.setPositionRotation(x, y, z, (float) yaw, (float) pitch);
    }

    @Override
    public void setInvisible(Entity entity, boolean invisible) {
        net.minecraft.server.v1_15_R1.Entity ent = ((CraftEntity) entity).getHandle();
        ent.setInvisible(invisible);
    }

    @Override
    public void forceTeleport(ModeledEntity model, Entity entity) {
        net.minecraft.server.v1_15_R1.Entity ent = ((CraftEntity) entity).getHandle();
        // The teleport packet is built from the entity's current handle state, so the position
        // must already be set before calling this.
        PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(ent);

        // Unlike the spawn and despawn methods, this loop has no null, self or handler check and
        // sends to every player in the model's range.
        for(Player player : model.getPlayerInRange())
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(tpA);
    }

    @Override
    public void setStepHeight(Entity entity, double height) {
        ((CraftEntity) entity).getHandle().H = (float) height;
    }

    @Override
    public double getLastX(Entity entity) {
        return ((CraftEntity) entity).getHandle().lastX;
    }

    @Override
    public double getLastY(Entity entity) {
        return ((CraftEntity) entity).getHandle().lastY;
    }

    @Override
    public double getLastZ(Entity entity) {
        return ((CraftEntity) entity).getHandle().lastZ;
    }

    @Override
    public double getWantedX(Entity entity) {
        // When the entity has no move controller, the current location coordinate is returned;
        // otherwise the controller's d() value.
        ControllerMove c = getMoveControl(entity);
        return c == null ? entity.getLocation().getX() : c.d();
    }

    @Override
    public double getWantedY(Entity entity) {
        // Same fallback as getWantedX, using the controller's e() value.
        ControllerMove c = getMoveControl(entity);
        return c == null ? entity.getLocation().getY() : c.e();
    }

    @Override
    public double getWantedZ(Entity entity) {
        // Same fallback as getWantedX, using the controller's f() value.
        ControllerMove c = getMoveControl(entity);
        return c == null ? entity.getLocation().getZ() : c.f();
    }

    @Override
    public boolean isDead(Entity entity) {
        return ((CraftEntity) entity).getHandle().dead;
    }

    @Override
    public WrapperArmorStand createBoneArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
        // Mode A and mode B each pick their own packet armor stand class; every other mode yields
        // null, so callers must handle a missing stand.
        return switch (mode) {
            case A -> new PacketArmorStandA(location, model);
            case B -> new PacketArmorStandB(location, model);
            default -> null;
        };
    }

    @Override
    public WrapperArmorStand createVFXArmorStand(VFXEntity entity, ConfigManager.AnimationMode mode) {
        // Returns null for every entity and mode, so callers get no VFX stand from this class.
        return null;
    }

    @Override
    public INameTag createNameTagArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
        // Same mode split as the bone stands: A and B pick a name tag class, any other mode yields
        // null.
        return switch (mode) {
            case A -> new PacketNameTagA(location, model);
            case B -> new PacketNameTagB(location, model);
            default -> null;
        };
    }

    @Override
    public IMount createMountArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
        // A and B pick a mount class, any other mode yields null.
        return switch (mode) {
            case A -> new PacketMountA(location, model);
            case B -> new PacketMountB(location, model);
            default -> null;
        };
    }

    @Override
    public IHitbox createSubHitbox(Location location, PartEntity model, IHitboxActionListener listener, float width, float height, float depth) {
        // The hitbox is tied to the base entity of the model that owns this part, reached through
        // the active model and its modeled entity.
        BaseEntity<?> base = model.getActiveModel().getModeledEntity().getEntity();
        // A hitbox is only made when that base is a LivingEntity; otherwise null is returned.
        if(base.getBase() instanceof LivingEntity)
            return new HitboxEntity(location, (LivingEntity) base.getBase(), listener, width, height, depth);
        return null;
    }

    @Override
    public OrientedBoundingBox getOrientedBoundingBox(Entity entity) {
        // Only a handle whose bounding box is an OBB instance has an oriented box; a plain box
        // gives null.
        AxisAlignedBB aabb = ((CraftEntity) entity).getHandle().getBoundingBox();
        if(!(aabb instanceof OBB))
            return null;

        return ((OBB) aabb).getBukkit();
    }

    @Override
    public WrapperMoveController overrideMoveController(ModeledEntity model) {
        // Non-living models and living handles that are not EntityInsentient both get null,
        // meaning no controller was replaced.
        if(!model.getEntity().isLivingEntity())
            return null;

        EntityLiving living = ((CraftLivingEntity) model.getEntity().getBase()).getHandle();
        if(living instanceof EntityInsentient) {
            return new MEMoveController((EntityInsentient) living, model);
        }
        return null;
    }

    @Override
    public WrapperLookController overrideLookController(ModeledEntity model) {
        if(!model.getEntity().isLivingEntity())
            return null;

        // Same checks as the move controller override: only EntityInsentient handles get the look
        // controller.
        EntityLiving living = ((CraftLivingEntity) model.getEntity().getBase()).getHandle();
        if(living instanceof EntityInsentient) {
            return new MELookController((EntityInsentient) living, model);
        }
        return null;
    }

    @Override
    public WrapperRangeManager wrapRangeManager(ModeledEntity model) {
        WorldServer level = ((CraftWorld) model.getEntity().getLocation().getWorld()).getHandle();
        // Looks up the server tracker for this entity id in the world of the entity's current
        // location.
        PlayerChunkMap.EntityTracker trackedEntity = level.getChunkProvider().playerChunkMap.trackedEntities.get(model.getEntity().getEntityId());
        // An untracked id yields a DefaultRangeManager instead of null, so callers always receive
        // a wrapper.
        if (trackedEntity == null) return new DefaultRangeManager();
        return new RangeManager(trackedEntity);
    }

    @Override
    public WrapperRangeManager wrapRangeManager(World world, int entId) {
        WorldServer level = ((CraftWorld) world).getHandle();
        // Same lookup as the model overload but with an explicit world and id, with the same
        // default on a miss.
        PlayerChunkMap.EntityTracker trackedEntity = level.getChunkProvider().playerChunkMap.trackedEntities.get(entId);
        if (trackedEntity == null) return new DefaultRangeManager();
        return new RangeManager(trackedEntity);
    }


    /**
     * Returns null when the entity is not in the world's tracker map. The Entity overloads of
     * sendSpawnPacket and sendDespawnPacket send nothing in that case.
     */
    protected PlayerChunkMap.EntityTracker getRangeManager(Entity entity) {
        // Uses the world of the entity's current location, so the result reflects where the entity
        // is now.
        WorldServer level = ((CraftWorld) entity.getLocation().getWorld()).getHandle();
        return level.getChunkProvider().playerChunkMap.trackedEntities.get(entity.getEntityId());
    }

    protected ControllerMove getMoveControl(Entity entity) {
        // Returns null for handles that are not EntityInsentient, which the getWanted methods turn
        // into the current-location fallback.
        net.minecraft.server.v1_15_R1.Entity en = ((CraftEntity) entity).getHandle();
        if(!(en instanceof EntityInsentient))
            return null;

        EntityInsentient mob = (EntityInsentient) en;
        return mob.getControllerMove();
    }


    // Use-entity packet that hands back the given entity directly instead of resolving it by id.
    public static class PacketPlayInUseModelEntity extends PacketPlayInUseEntity {

        /**
         * One shared zero vector instance is returned by every d() call.
         */
        private static final Vec3D zero = new Vec3D(0, 0, 0);

        private final net.minecraft.server.v1_15_R1.Entity entity;
        private final EnumHand hand;
        private final EnumEntityUseAction action;

        /**
         * Stores the handle, hand and action exactly as given; the overrides below return these
         * stored values.
         */
        public PacketPlayInUseModelEntity(net.minecraft.server.v1_15_R1.Entity entity, EnumHand hand,
                                          EnumEntityUseAction action, boolean sneak) {
            this.entity = entity;
            this.hand = hand;
            this.action = action;
        }


        @Override
        public net.minecraft.server.v1_15_R1.Entity a(net.minecraft.server.v1_15_R1.World world) {
            return entity;
        }

        @Override
        public EnumEntityUseAction b() {
            return action;
        }

        @Override
        public EnumHand c() {
            return hand;
        }

        @Override
        public Vec3D d() {
            return zero;
        }
    }
}
