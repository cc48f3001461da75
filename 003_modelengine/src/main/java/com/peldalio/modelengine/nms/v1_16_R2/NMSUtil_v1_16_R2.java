/*
 * Bridges the model engine's platform-neutral NMSUtils calls onto server internals by casting
 * Bukkit objects to their craft handles. A packet handler is injected into each player's network
 * pipeline and kept in a shared map. The packet-sending methods build a packet once, register it
 * with each in-range player's handler and then send it, skipping players who have no handler.
 * Other methods resize, move and hide entities, read movement targets, simulate attacks, swings
 * and interactions, and build the armor stand, name tag, mount, hitbox and controller wrappers
 * chosen by animation mode. injectPlayer must run for a player before any of these packet methods
 * will send to them.
 */
package com.peldalio.modelengine.nms.v1_16_R2;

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
import com.peldalio.modelengine.nms.v1_16_R2.controller.MELookController;
import com.peldalio.modelengine.nms.v1_16_R2.controller.MEMoveController;
import com.peldalio.modelengine.nms.v1_16_R2.hitbox.HitboxEntity;
import com.peldalio.modelengine.nms.v1_16_R2.hitbox.OBB;
import com.peldalio.modelengine.nms.v1_16_R2.packet.MEChannelHandler;
import com.peldalio.modelengine.nms.v1_16_R2.packet.entity.PacketArmorStandA;
import com.peldalio.modelengine.nms.v1_16_R2.packet.entity.PacketArmorStandB;
import com.peldalio.modelengine.nms.v1_16_R2.packet.entity.PacketMountA;
import com.peldalio.modelengine.nms.v1_16_R2.packet.entity.PacketMountB;
import com.peldalio.modelengine.nms.v1_16_R2.packet.entity.PacketNameTagA;
import com.peldalio.modelengine.nms.v1_16_R2.packet.entity.PacketNameTagB;
import com.peldalio.modelengine.nms.v1_16_R2.packet.entity.RangeManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.v1_16_R2.AxisAlignedBB;
import net.minecraft.server.v1_16_R2.ControllerMove;
import net.minecraft.server.v1_16_R2.EntityInsentient;
import net.minecraft.server.v1_16_R2.EntityLiving;
import net.minecraft.server.v1_16_R2.EntityPlayer;
import net.minecraft.server.v1_16_R2.EntitySize;
import net.minecraft.server.v1_16_R2.EnumHand;
import net.minecraft.server.v1_16_R2.EnumItemSlot;
import net.minecraft.server.v1_16_R2.ItemStack;
import net.minecraft.server.v1_16_R2.NetworkManager;
import net.minecraft.server.v1_16_R2.Packet;
import net.minecraft.server.v1_16_R2.PacketListenerPlayOut;
import net.minecraft.server.v1_16_R2.PacketPlayInUseEntity;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R2.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R2.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R2.PlayerChunkMap;
import net.minecraft.server.v1_16_R2.Vec3D;
import net.minecraft.server.v1_16_R2.WorldServer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Stateless apart from the handler map, so one instance can serve every player and world; each
 * method casts its Bukkit arguments to CraftBukkit types and fails with ClassCastException if
 * handed other implementations.
 */
public class NMSUtil_v1_16_R2 implements NMSUtils {

    /**
     * Maps each injected player to their pipeline handler. It is written on the server thread by
     * injectPlayer and on the channel's event loop by removePlayer, hence the concurrent map. The
     * send methods treat a missing entry as "do not send to this player".
     */
    private final Map<Player, MEChannelHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void init() {}

    /**
     * Registers the handler in the map before touching the pipeline, so it is tracked even if no
     * NetworkManager stage is found and nothing gets inserted.
     */
    @Override
    public void injectPlayer(Player player) {
        EntityPlayer ply = ((CraftPlayer) player).getHandle();
        MEChannelHandler cdh = new MEChannelHandler(ply);
        handlers.put(player, cdh);

        // Insert the handler right before the server's own packet handler
        ChannelPipeline pipeline = ply.playerConnection.networkManager.channel.pipeline();
        // Walks the pipeline's named stages in order and stops at the first one whose handler is
        // the NetworkManager. Placing ours before it means it sees outbound packets before the
        // server's own stage and inbound packets after it.
        for (String name : pipeline.toMap().keySet()) {
            if (pipeline.get(name) instanceof NetworkManager) {
                pipeline.addBefore(name, "model_engine_packet_handler", cdh);
                break;
            }
        }
    }

    /**
     * Both the map removal and the pipeline edit are submitted to the channel's event loop rather
     * than run inline, so they happen on the thread that owns the pipeline. The player's handler
     * stays in the map until that task runs.
     */
    @Override
    public void removePlayer(Player player) {
        Channel channel = ((CraftPlayer) player).getHandle().playerConnection.networkManager.channel;
        channel.eventLoop().submit(() -> {
            handlers.remove(player);
            channel.pipeline().remove("model_engine_packet_handler");
            return null;
        });
    }

    /**
     * Builds a box of width x on both horizontal axes and height y, centred on the entity's X/Z
     * and standing on its feet. For example, x = 1 and y = 2 at (10, 64, 10) gives corners (9.5,
     * 64, 9.5) and (10.5, 66, 10.5). The height argument is written reflectively into headHeight,
     * separately from the box height y.
     */
    @Override
    public void setEntitySize(Entity entity, float x, float y, float height) {
        try {
            net.minecraft.server.v1_16_R2.Entity ent = ((CraftEntity) entity).getHandle();
            ent.a(new AxisAlignedBB(
                    ent.locX() - x / 2.0F, ent.locY(), ent.locZ() - x / 2.0F,
                    ent.locX() + x / 2.0F, ent.locY() + y, ent.locZ() + x / 2.0F
            ));
            // Both fields are set reflectively by name. An IllegalAccessException is printed and
            // the remaining steps are skipped, so the box may already be changed while the head
            // height or size is not.
            FieldUtils.getField(net.minecraft.server.v1_16_R2.Entity.class, "headHeight").setFloat(ent, height);
            FieldUtils.getField(net.minecraft.server.v1_16_R2.Entity.class, "size").set(ent, new EntitySize(x, y, false));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only BukkitEntity bases are handled. Living entities need the living-spawn packet and others
     * the generic one, and the packet instance is created once and shared by every recipient.
     */
    @Override
    public void sendSpawnPacket(ModeledEntity entity) {
        if (!(entity.getEntity() instanceof BukkitEntity)) {
            return;
        }
        Packet<PacketListenerPlayOut> packet;
        if (entity.getEntity().isLivingEntity()) {
            packet = new PacketPlayOutSpawnEntityLiving(((CraftLivingEntity) entity.getEntity().getBase()).getHandle());
        } else {
            packet = new PacketPlayOutSpawnEntity(((CraftEntity) entity.getEntity().getBase()).getHandle());
        }
        // Each recipient is skipped if null, if it is the modeled entity itself, or if it has no
        // injected handler. The packet is added to that handler's packet collection before it is
        // sent.
        for (Player player : entity.getPlayerInRange()) {
            if (player == null)
                continue;
            if (entity.getEntity().getBase() == player) {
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

    /**
     * Leaves sending to the server's own tracker entry for the entity. If the world has no tracker
     * for this id, nothing is sent.
     */
    @Override
    public void sendSpawnPacket(Entity entity) {
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if (tracker == null) {
            return;
        }
        tracker.broadcast(((CraftEntity) entity).getHandle().P());
    }

    /**
     * Mirrors the model spawn path: one destroy packet by entity id, with the same skip rules for
     * null, self and uninjected players, and the same registration with the handler before
     * sending.
     */
    @Override
    public void sendDespawnPacket(ModeledEntity entity) {
        if (!(entity.getEntity() instanceof BukkitEntity)) {
            return;
        }
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntity().getEntityId());
        for (Player player : entity.getPlayerInRange()) {
            if (player == null)
                continue;
            if (entity.getEntity().getBase() == player) {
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

    /**
     * Same despawn logic as the model variant, applied to a VFX entity's base and its own in-range
     * player set.
     */
    @Override
    public void sendDespawnPacket(VFXEntity entity) {
        if (!(entity.getEntity() instanceof BukkitEntity)) {
            return;
        }
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntity().getEntityId());
        for (Player player : entity.getPlayerInRange()) {
            if (player == null)
                continue;
            if (entity.getEntity().getBase() == player) {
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

    /**
     * Goes through the world's tracker for the entity; untracked entities are ignored.
     */
    @Override
    public void sendDespawnPacket(Entity entity) {
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if (tracker == null) {
            return;
        }
        tracker.a();
    }

    /**
     * Builds the five packets needed to show a player entity once, outside the loop: spawn, full
     * metadata, attributes, an equipment entry for every slot, and head rotation. Only the spawn
     * packet is registered with the handler; the other four are sent directly after it, in that
     * order.
     */
    @Override
    public void sendPlayerSpawnPacket(ModeledEntity entity) {
        if (!(entity.getEntity() instanceof BukkitPlayer)) {
            return;
        }
        EntityPlayer nmsPlayer = ((CraftPlayer) entity.getEntity().getBase()).getHandle();

        PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(nmsPlayer);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(nmsPlayer.getId(), nmsPlayer.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(nmsPlayer.getId(), nmsPlayer.getAttributeMap().b());
        List<Pair<EnumItemSlot, ItemStack>> equip = new ArrayList<>();
        for (EnumItemSlot slot : EnumItemSlot.values())
            equip.add(new Pair<>(slot, nmsPlayer.getEquipment(slot)));
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(nmsPlayer.getId(), equip);
        // Yaw in degrees is scaled to 1/256 turns and narrowed to a byte. A yaw of 90 gives 64,
        // -90 gives -64, and 180 gives 128, which wraps to -128.
        PacketPlayOutEntityHeadRotation rotation = new PacketPlayOutEntityHeadRotation(nmsPlayer, (byte) ((nmsPlayer.yaw * 256.0F / 360.0F)));

        for (Player player : entity.getPlayerInRange()) {
            if (player == null)
                continue;
            if (entity.getEntity().getBase() == player) {
                continue;
            }
            MEChannelHandler handler = handlers.get(player);
            if (handler == null) {
                continue;
            }
            handler.packet.add(spawn);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(spawn);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(emd);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(ua);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(eeq);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(rotation);
        }
    }

    /**
     * Reuses the generic despawn path, so its BukkitEntity check and recipient skip rules apply to
     * player models as well.
     */
    @Override
    public void sendPlayerDespawnPacket(ModeledEntity entity) {
        sendDespawnPacket(entity);
    }

    @Override
    public void playerAttackEntity(Player player, Entity entity) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        net.minecraft.server.v1_16_R2.Entity ent = ((CraftEntity) entity).getHandle();
        entityPlayer.attack(ent);
    }

    /**
     * Only HAND and OFF_HAND map to a server hand; any other slot returns without sending
     * anything. Two synthetic use packets, INTERACT then INTERACT_AT, are fed straight into the
     * player's connection handler rather than over the network, and the sneaking flag is read once
     * per packet at call time.
     */
    @Override
    public void playerInteractEntity(Player player, Entity entity, org.bukkit.inventory.EquipmentSlot slot) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        net.minecraft.server.v1_16_R2.Entity ent = ((CraftEntity) entity).getHandle();
        EnumHand hand;
        switch (slot) {
            case HAND -> hand = EnumHand.MAIN_HAND;
            case OFF_HAND -> hand = EnumHand.OFF_HAND;
            default -> {
                return;
            }
        }
        PacketPlayInUseEntity click1 = new PacketPlayInUseModelEntity(ent, hand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, player.isSneaking());
        PacketPlayInUseEntity click2 = new PacketPlayInUseModelEntity(ent, hand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, player.isSneaking());
        entityPlayer.playerConnection.a(click1);
        entityPlayer.playerConnection.a(click2);
    }

    /**
     * Slots other than the two hands match no case and leave the player unchanged.
     */
    @Override
    public void playerSwingArm(Player player, org.bukkit.inventory.EquipmentSlot slot) {
        switch (slot) {
            case HAND -> ((CraftPlayer) player).getHandle().swingHand(EnumHand.MAIN_HAND);
            case OFF_HAND -> ((CraftPlayer) player).getHandle().swingHand(EnumHand.OFF_HAND);
        }
    }

    @Override
    public void setEntityPosition(Entity entity, double x, double y, double z, double yaw, double pitch) {
        net.minecraft.server.v1_16_R2.Entity ent = ((CraftEntity) entity).getHandle();
        ent.setPositionRotation(x, y, z, (float) yaw, (float) pitch);
    }

    @Override
    public void setInvisible(Entity entity, boolean invisible) {
        net.minecraft.server.v1_16_R2.Entity ent = ((CraftEntity) entity).getHandle();
        ent.setInvisible(invisible);
    }

    /**
     * Sends the entity's current position as a teleport packet to every player in the model's
     * range, without going through the handler map, so uninjected players receive it too.
     */
    @Override
    public void forceTeleport(ModeledEntity model, Entity entity) {
        net.minecraft.server.v1_16_R2.Entity ent = ((CraftEntity) entity).getHandle();
        PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(ent);

        for (Player player : model.getPlayerInRange()) {
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(tpA);
        }
    }

    @Override
    public void setStepHeight(Entity entity, double height) {
        ((CraftEntity) entity).getHandle().G = (float) height;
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

    /**
     * Falls back to the entity's current location when it has no move controller, so non-mob
     * entities report their own position as their target. The same rule applies to Y and Z below.
     */
    @Override
    public double getWantedX(Entity entity) {
        ControllerMove c = getMoveControl(entity);
        return c == null ? entity.getLocation().getX() : c.d();
    }

    @Override
    public double getWantedY(Entity entity) {
        ControllerMove c = getMoveControl(entity);
        return c == null ? entity.getLocation().getY() : c.e();
    }

    @Override
    public double getWantedZ(Entity entity) {
        ControllerMove c = getMoveControl(entity);
        return c == null ? entity.getLocation().getZ() : c.f();
    }

    @Override
    public boolean isDead(Entity entity) {
        return ((CraftEntity) entity).getHandle().dead;
    }

    /**
     * Animation mode A or B selects the matching packet armor stand class. Any other mode falls
     * through to null, and the same pattern is used for name tags and mounts.
     */
    @Override
    public WrapperArmorStand createBoneArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
        switch (mode) {
            case A -> {return new PacketArmorStandA(location, model);}
            case B -> {return new PacketArmorStandB(location, model);}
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
            case A -> {return new PacketNameTagA(location, model);}
            case B -> {return new PacketNameTagB(location, model);}
        }
        return null;
    }

    @Override
    public IMount createMountArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
        switch (mode) {
            case A -> {return new PacketMountA(location, model);}
            case B -> {return new PacketMountB(location, model);}
        }
        return null;
    }

    /**
     * A sub-hitbox needs the model's base entity to be a Bukkit LivingEntity; for any other base
     * this returns null, and callers must handle that.
     */
    @Override
    public IHitbox createSubHitbox(Location location, PartEntity model, IHitboxActionListener listener, float width, float height, float depth) {
        BaseEntity<?> base = model.getActiveModel().getModeledEntity().getEntity();
        if (base.getBase() instanceof LivingEntity) {
            return new HitboxEntity(location, (LivingEntity) base.getBase(), listener, width, height, depth);
        }
        return null;
    }

    /**
     * Returns a result only when the entity's current bounding box is this module's OBB subclass;
     * ordinary axis-aligned boxes give null.
     */
    @Override
    public OrientedBoundingBox getOrientedBoundingBox(Entity entity) {
        AxisAlignedBB aabb = ((CraftEntity) entity).getHandle().getBoundingBox();
        if (!(aabb instanceof OBB)) {
            return null;
        }
        return ((OBB) aabb).getBukkit();
    }

    /**
     * Controller overrides apply only to living entities whose handle is an EntityInsentient;
     * players and other living entities get null. The look controller below follows the same rule.
     */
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

    /**
     * Looks up the server tracker by entity id in the entity's world. An untracked entity gets a
     * DefaultRangeManager instead of null, so callers always receive a usable wrapper.
     */
    @Override
    public WrapperRangeManager wrapRangeManager(ModeledEntity model) {
        WorldServer level = ((CraftWorld) model.getEntity().getLocation().getWorld()).getHandle();
        PlayerChunkMap.EntityTracker trackedEntity = level.getChunkProvider().playerChunkMap.trackedEntities.get(model.getEntity().getEntityId());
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
     * Unlike wrapRangeManager, this returns the raw tracker and may return null, which every
     * caller checks before use.
     */
    protected PlayerChunkMap.EntityTracker getRangeManager(Entity entity) {
        WorldServer level = ((CraftWorld) entity.getLocation().getWorld()).getHandle();
        return level.getChunkProvider().playerChunkMap.trackedEntities.get(entity.getEntityId());
    }

    /**
     * Only EntityInsentient handles have a move controller; for everything else this returns null,
     * which the getWanted methods turn into the entity's current coordinates.
     */
    protected ControllerMove getMoveControl(Entity entity) {
        net.minecraft.server.v1_16_R2.Entity en = ((CraftEntity) entity).getHandle();
        if (!(en instanceof EntityInsentient)) {
            return null;
        }
        EntityInsentient mob = (EntityInsentient) en;
        return mob.getControllerMove();
    }

    // Use-entity packet that targets a given entity directly instead of resolving it by id
    public static class PacketPlayInUseModelEntity extends PacketPlayInUseEntity {

        /**
         * The target, hand, action and sneak flag are fixed at construction, and each accessor
         * below returns its stored value instead of decoding packet data.
         */
        private final net.minecraft.server.v1_16_R2.Entity entity;
        private final EnumHand hand;
        private final boolean sneak;
        private final EnumEntityUseAction action;
        /**
         * One zero vector is shared by every instance; it is never mutated here.
         */
        private static final Vec3D zero = new Vec3D(0, 0, 0);

        public PacketPlayInUseModelEntity(net.minecraft.server.v1_16_R2.Entity entity, EnumHand hand, EnumEntityUseAction action, boolean sneak) {
            this.entity = entity;
            this.hand = hand;
            this.action = action;
            this.sneak = sneak;
        }

        /**
         * Ignores the world argument and hands back the stored entity, so the target resolves even
         * when the entity is not registered under an id in that world.
         */
        @Override
        public net.minecraft.server.v1_16_R2.Entity a(net.minecraft.server.v1_16_R2.World world) {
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

        /**
         * Returns the shared zero vector for both the INTERACT and INTERACT_AT packets built in
         * playerInteractEntity.
         */
        @Override
        public Vec3D d() {
            return zero;
        }

        @Override
        public boolean e() {
            return sneak;
        }
    }
}
