/*
 * Adapts the plugin's version-neutral NMSUtils calls to 1.16 R3 server internals by casting Bukkit
 * objects to their CraftBukkit types and working on the underlying handles. injectPlayer inserts a
 * per-player packet handler into the player's netty pipeline and stores it in a shared map, and
 * removePlayer takes it out again. The ModeledEntity and VFXEntity spawn and despawn senders reach
 * only players that have a handler, and they add each packet to that handler before sending it, so
 * injectPlayer must run for a player before those packets can reach them. Range managers wrap the
 * world's tracker entry for an entity id, and factory methods pick packet-based armor stand, name
 * tag and mount classes by animation mode.
 */
package com.peldalio.modelengine.nms.v1_16_R3;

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
import com.peldalio.modelengine.nms.v1_16_R3.controller.MELookController;
import com.peldalio.modelengine.nms.v1_16_R3.controller.MEMoveController;
import com.peldalio.modelengine.nms.v1_16_R3.hitbox.HitboxEntity;
import com.peldalio.modelengine.nms.v1_16_R3.hitbox.OBB;
import com.peldalio.modelengine.nms.v1_16_R3.packet.MEChannelHandler;
import com.peldalio.modelengine.nms.v1_16_R3.packet.entity.PacketArmorStandA;
import com.peldalio.modelengine.nms.v1_16_R3.packet.entity.PacketArmorStandB;
import com.peldalio.modelengine.nms.v1_16_R3.packet.entity.PacketMountA;
import com.peldalio.modelengine.nms.v1_16_R3.packet.entity.PacketMountB;
import com.peldalio.modelengine.nms.v1_16_R3.packet.entity.PacketNameTagA;
import com.peldalio.modelengine.nms.v1_16_R3.packet.entity.PacketNameTagB;
import com.peldalio.modelengine.nms.v1_16_R3.packet.entity.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.packet.entity.airplane.PaperRangeManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.v1_16_R3.AxisAlignedBB;
import net.minecraft.server.v1_16_R3.ControllerMove;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.EntityLiving;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EntitySize;
import net.minecraft.server.v1_16_R3.EnumHand;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.ItemStack;
import net.minecraft.server.v1_16_R3.NetworkManager;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketListenerPlayOut;
import net.minecraft.server.v1_16_R3.PacketPlayInUseEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R3.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;
import net.minecraft.server.v1_16_R3.Vec3D;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class NMSUtil_v1_16_R3 implements NMSUtils {

    /**
     * Detected once at class load by probing for a class that only exists on Paper servers;
     * decides which range manager both wrapRangeManager overloads build.
     */
    private static final boolean isPaper;

    static {
        // Starts as false, so any server without the probed class gets the generic range manager.
        boolean paper = false;
        try {
            // Only loading matters here; a ClassNotFoundException leaves the flag false and is
            // swallowed.
            Class.forName("com.destroystokyo.paper.VersionHistoryManager$VersionData");
            paper = true;
        } catch (ClassNotFoundException ignored) {
        }
        isPaper = paper;
    }

    /**
     * Shared between the main thread, which inserts entries in injectPlayer, and the channel's
     * event loop, which removes them in removePlayer, hence a concurrent map; a player missing
     * from it is skipped by every send method below that filters by handler.
     */
    private final Map<Player, MEChannelHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void init() {
    }

    @Override
    public void injectPlayer(Player player) {
        // The handler is put in the map before the pipeline is touched, so it is registered even
        // when no NetworkManager is found and nothing gets inserted.
        EntityPlayer ply = ((CraftPlayer) player).getHandle();
        MEChannelHandler cdh = new MEChannelHandler(ply);
        handlers.put(player, cdh);

        ChannelPipeline pipeline = ply.playerConnection.networkManager.channel.pipeline();
        // Walks the pipeline by handler name and stops at the first NetworkManager, placing the
        // new handler just ahead of it so the handler sits in front of the connection's own packet
        // processing.
        for (String name : pipeline.toMap().keySet()) {
            if (pipeline.get(name) instanceof NetworkManager) {
                // This exact name is what removePlayer later removes; the two strings must stay
                // identical.
                pipeline.addBefore(name, "model_engine_packet_handler", cdh);
                break;
            }
        }
    }

    @Override
    public void removePlayer(Player player) {
        Channel channel = ((CraftPlayer) player).getHandle().playerConnection.networkManager.channel;
        // Map removal and pipeline removal run on the channel's own event loop, so the pipeline is
        // changed on the thread that drives it rather than on the caller's thread.
        channel.eventLoop().submit(() -> {
            handlers.remove(player);
            channel.pipeline().remove("model_engine_packet_handler");
            return null;
        });
    }

    @Override
    public void setEntitySize(Entity entity, float x, float y, float height) {
        try {
            net.minecraft.server.v1_16_R3.Entity ent = ((CraftEntity) entity).getHandle();
            // Builds a box centred on the entity in X and Z and rising from its feet; for example
            // x = 0.6, y = 1.8 at locX = 10 gives X from 9.7 to 10.3 and Y from locY to locY +
            // 1.8, and it is passed to the handle's a.
            ent.a(new AxisAlignedBB(ent.locX() - x / 2, ent.locY(), ent.locZ() - x / 2, ent.locX() + x / 2, ent.locY() + y, ent.locZ() + x / 2));
            // Fields are looked up by name with reflection, so they depend on these names existing
            // on the server's Entity class.
            FieldUtils.getField(net.minecraft.server.v1_16_R3.Entity.class, "headHeight").setFloat(ent, height);
            FieldUtils.getField(net.minecraft.server.v1_16_R3.Entity.class, "size").set(ent, new EntitySize(x, y, false));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendSpawnPacket(ModeledEntity entity) {
        // Entities not backed by a Bukkit entity have nothing server-side to build the packet
        // from, so nothing is sent.
        if (!(entity.getEntity() instanceof BukkitEntity)) return;

        Packet<PacketListenerPlayOut> packet;
        // Living entities need the living spawn packet; every other entity gets the generic spawn
        // packet built from its handle.
        if (entity.getEntity().isLivingEntity()) packet = new PacketPlayOutSpawnEntityLiving(((CraftLivingEntity) entity.getEntity().getBase()).getHandle());
        else packet = new PacketPlayOutSpawnEntity(((CraftEntity) entity.getEntity().getBase()).getHandle());
        for (Player player : entity.getPlayerInRange()) {
            // Null entries are skipped, and so is the entity itself when it is one of the players
            // in range, so a player is never sent its own spawn.
            if (player == null || entity.getEntity().getBase() == player) continue;

            MEChannelHandler handler = handlers.get(player);
            if (handler == null) continue;

            // The same packet instance is added to the handler's packet collection before it is
            // sent on the connection.
            handler.packet.add(packet);

            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
        }
    }

    @Override
    public void sendSpawnPacket(Entity entity) {
        // An entity with no tracker entry in its world is not being tracked, so the method returns
        // quietly.
        PlayerChunkMap.EntityTracker range = getRangeManager(entity);
        if (range == null) return;
        // Hands the result of the handle's P() to the tracker's broadcast, letting the tracker
        // pick the recipients instead of the model's player range.
        range.broadcast(((CraftEntity) entity).getHandle().P());
    }

    @Override
    public void sendDespawnPacket(ModeledEntity entity) {
        if (!(entity.getEntity() instanceof BukkitEntity)) return;

        // The destroy packet needs only the entity id, so one packet is built and shared by every
        // recipient.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(
                entity.getEntity().getEntityId()
        );
        for (Player player : entity.getPlayerInRange()) {
            if (player == null || entity.getEntity().getBase() == player) continue;

            MEChannelHandler handler = handlers.get(player);
            if (handler == null) continue;
            handler.packet.add(packet);

            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
        }
    }

    @Override
    public void sendDespawnPacket(VFXEntity entity) {
        // Same filtering as the ModeledEntity overload, but the recipients come from the VFX
        // entity's player range.
        if (!(entity.getEntity() instanceof BukkitEntity)) return;

        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(
                entity.getEntity().getEntityId()
        );
        for (Player player : entity.getPlayerInRange()) {
            if (player == null || entity.getEntity().getBase() == player) continue;

            MEChannelHandler handler = handlers.get(player);
            if (handler == null) continue;
            handler.packet.add(packet);

            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packet);
        }
    }

    @Override
    public void sendDespawnPacket(Entity entity) {
        PlayerChunkMap.EntityTracker range = getRangeManager(entity);
        if (range == null) return;
        // Calls the tracker's a() for the entity; when the entity has no tracker entry, nothing
        // happens.
        range.a();
    }

    @Override
    public void sendPlayerSpawnPacket(ModeledEntity entity) {
        // Only player-backed models qualify, because the handle is cast to a CraftPlayer below.
        if (!(entity.getEntity() instanceof BukkitPlayer)) return;

        EntityPlayer nmsPlayer = ((CraftPlayer) entity.getEntity().getBase()).getHandle();
        PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(nmsPlayer);
        // Passing true sends the data watcher's full contents rather than only entries marked as
        // changed.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(nmsPlayer.getId(), nmsPlayer.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(nmsPlayer.getId(), nmsPlayer.getAttributeMap().b());

        // One pair per EnumItemSlot value, so every slot is sent, including empty ones, in enum
        // order.
        List<Pair<EnumItemSlot, ItemStack>> equip = new ArrayList<>();
        for (EnumItemSlot slot : EnumItemSlot.values())
            equip.add(new Pair<>(slot, nmsPlayer.getEquipment(slot)));
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(nmsPlayer.getId(), equip);

        // Converts degrees to the protocol's 256-step angle; a yaw of 90 gives 64, and a yaw of
        // 270 gives 192, which the byte cast stores as -64.
        PacketPlayOutEntityHeadRotation rotation = new PacketPlayOutEntityHeadRotation(nmsPlayer, (byte) (nmsPlayer.yaw * 256 / 360));

        // The five packets are sent in this order: spawn first, then metadata, attributes,
        // equipment and head rotation for the now-spawned player. Only the spawn packet is added
        // to the handler.
        for (Player player : entity.getPlayerInRange()) {
            if (player == null || entity.getEntity().getBase() == player) continue;

            MEChannelHandler handler = handlers.get(player);
            if (handler == null) continue;
            handler.packet.add(spawn);

            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(spawn);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(emd);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(ua);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(eeq);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(rotation);
        }
    }

    @Override
    public void sendPlayerDespawnPacket(ModeledEntity entity) {
        // A player despawn is the same id-based destroy packet, so it reuses the ModeledEntity
        // overload with its checks and filtering.
        sendDespawnPacket(entity);
    }

    @Override
    public void playerAttackEntity(Player player, Entity entity) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        net.minecraft.server.v1_16_R3.Entity ent = ((CraftEntity) entity).getHandle();
        // Runs the server's own attack logic for the player against the handle, as if the player
        // had hit the entity.
        entityPlayer.attack(ent);
    }

    @Override
    public void playerInteractEntity(Player player, Entity entity, org.bukkit.inventory.EquipmentSlot slot) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        net.minecraft.server.v1_16_R3.Entity ent = ((CraftEntity) entity).getHandle();
        EnumHand hand;
        // Maps the Bukkit slot to a hand; any slot other than HAND or OFF_HAND ends the call
        // without sending anything.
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

        // Two synthetic packets are built, INTERACT and then INTERACT_AT, both carrying the
        // player's current sneaking state.
        PacketPlayInUseModelEntity click1 = new PacketPlayInUseModelEntity(ent, hand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, player.isSneaking());
        PacketPlayInUseModelEntity click2 = new PacketPlayInUseModelEntity(ent, hand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, player.isSneaking());
        // Both packets are passed straight to the connection's a, bypassing the network.
        entityPlayer.playerConnection.a(click1);
        entityPlayer.playerConnection.a(click2);
    }

    @Override
    public void playerSwingArm(Player player, org.bukkit.inventory.EquipmentSlot slot) {
        // Only the two hand slots trigger a swing; armor slots fall through and do nothing.
        switch (slot) {
            case HAND:
                ((CraftPlayer) player).getHandle().swingHand(EnumHand.MAIN_HAND);
                break;
            case OFF_HAND:
                ((CraftPlayer) player).getHandle().swingHand(EnumHand.OFF_HAND);
                break;
            default:
        }
    }

    @Override
    public void setEntityPosition(Entity entity, double x, double y, double z, double yaw, double pitch) {
        net.minecraft.server.v1_16_R3.Entity ent = ((CraftEntity) entity).getHandle();
        // Sets position and rotation on the handle directly, with yaw and pitch narrowed to float;
        // no packet is sent from here.
        ent.setPositionRotation(x, y, z, (float) yaw, (float) pitch);
    }

    @Override
    public void setInvisible(Entity entity, boolean invisible) {
        net.minecraft.server.v1_16_R3.Entity ent = ((CraftEntity) entity).getHandle();
        ent.setInvisible(invisible);
    }

    @Override
    public void forceTeleport(ModeledEntity model, Entity entity) {
        // The teleport packet is built from the handle's current position, so setEntityPosition
        // should run first for the packet to carry the new location.
        net.minecraft.server.v1_16_R3.Entity ent = ((CraftEntity) entity).getHandle();
        PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(ent);
        // Unlike the spawn and despawn senders, this goes to each player in range with no handler
        // lookup and no skipping of the entity itself.
        for (Player player : model.getPlayerInRange())
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(tpA);
    }

    /**
     * Writes the height, narrowed to float, into the handle's G field.
     */
    @Override
    public void setStepHeight(Entity entity, double height) {
        ((CraftEntity) entity).getHandle().G = (float) height;
    }

    @Override
    public double getLastX(Entity entity) {
        // These three getters read the handle's last-tick coordinates without any conversion.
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
        ControllerMove c = getMoveControl(entity);
        // Entities without a move controller fall back to their current location; mobs report the
        // value of their controller's d(), and Y and Z below use e() and f() the same way.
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
        // Reads the handle's dead flag directly.
        return ((CraftEntity) entity).getHandle().dead;
    }

    @Override
    public WrapperArmorStand createBoneArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
        // Mode A and mode B each have their own packet armor stand class; any other mode yields
        // null, and the name tag and mount factories below follow the same rule.
        switch (mode) {
            case A:
                return new PacketArmorStandA(location, model);
            case B:
                return new PacketArmorStandB(location, model);
            default:
                return null;
        }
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
            default:
                return null;
        }
    }

    @Override
    public IMount createMountArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
        switch (mode) {
            case A:
                return new PacketMountA(location, model);
            case B:
                return new PacketMountB(location, model);
            default:
                return null;
        }
    }

    @Override
    public IHitbox createSubHitbox(Location location, PartEntity model, IHitboxActionListener listener, float width, float height, float depth) {
        // The hitbox is bound to the entity that owns the whole model, not to the part it belongs
        // to.
        BaseEntity<?> base = model.getActiveModel().getModeledEntity().getEntity();
        // Only living owners get a hitbox, because HitboxEntity takes a LivingEntity; all others
        // get null.
        if (base.getBase() instanceof LivingEntity)
            return new HitboxEntity(location, (LivingEntity) base.getBase(), listener, width, height, depth);

        return null;
    }

    @Override
    public OrientedBoundingBox getOrientedBoundingBox(Entity entity) {
        // An oriented box exists only when the handle's bounding box is an OBB instance; any other
        // box type gives null.
        AxisAlignedBB aabb = ((CraftEntity) entity).getHandle().getBoundingBox();
        if (!(aabb instanceof OBB)) return null;

        return ((OBB) aabb).getBukkit();
    }

    @Override
    public WrapperMoveController overrideMoveController(ModeledEntity model) {
        // Controllers exist only on EntityInsentient handles, so non-living entities and living
        // entities that are not mobs, such as players, get null.
        if (!model.getEntity().isLivingEntity()) return null;
        EntityLiving living = ((CraftLivingEntity) model.getEntity().getBase()).getHandle();

        if (living instanceof EntityInsentient)
            return new MEMoveController((EntityInsentient) living, model);
        else
            return null;
    }

    @Override
    public WrapperLookController overrideLookController(ModeledEntity model) {
        if (!model.getEntity().isLivingEntity()) return null;
        EntityLiving living = ((CraftLivingEntity) model.getEntity().getBase()).getHandle();

        if (living instanceof EntityInsentient)
            return new MELookController((EntityInsentient) living, model);
        else
            return null;
    }

    @Override
    public WrapperRangeManager wrapRangeManager(ModeledEntity model) {
        // Resolves the tracker by the model entity's id in the world it currently stands in.
        WorldServer level = ((CraftWorld) model.getEntity().getLocation().getWorld()).getHandle();
        PlayerChunkMap.EntityTracker trackedEntity = level.getChunkProvider().playerChunkMap.trackedEntities.get(model.getEntity().getEntityId());
        // An untracked entity still gets a non-null DefaultRangeManager, so callers never have to
        // check for null.
        if (trackedEntity == null) return new DefaultRangeManager();

        // The class probe at load time alone decides between the Paper and the generic wrapper.
        if (isPaper)
            return new PaperRangeManager(trackedEntity);
        else
            return new RangeManager(trackedEntity);
    }

    @Override
    public WrapperRangeManager wrapRangeManager(World world, int entId) {
        // Same lookup as the model overload, but with an explicit world and id, so it works for
        // entities that have no model.
        WorldServer level = ((CraftWorld) world).getHandle();
        PlayerChunkMap.EntityTracker trackedEntity = level.getChunkProvider().playerChunkMap.trackedEntities.get(entId);
        if (trackedEntity == null) return new DefaultRangeManager();

        if (isPaper)
            return new PaperRangeManager(trackedEntity);
        else
            return new RangeManager(trackedEntity);
    }

    /**
     * Unlike wrapRangeManager this returns the raw tracker or null, and both
     * sendSpawnPacket(Entity) and sendDespawnPacket(Entity) check for null.
     */
    protected PlayerChunkMap.EntityTracker getRangeManager(Entity entity) {
        WorldServer level = ((CraftWorld) entity.getLocation().getWorld()).getHandle();
        return level.getChunkProvider().playerChunkMap.trackedEntities.get(entity.getEntityId());
    }

    protected ControllerMove getMoveControl(Entity entity) {
        net.minecraft.server.v1_16_R3.Entity en = ((CraftEntity) entity).getHandle();
        // Only EntityInsentient handles carry a move controller; null tells the getWanted methods
        // to fall back to the entity's location.
        if (!(en instanceof EntityInsentient)) return null;

        EntityInsentient mob = (EntityInsentient) en;
        return mob.getControllerMove();
    }

    // Use-entity packet that resolves straight to the given entity instead of looking it up by id
    public static class PacketPlayInUseModelEntity extends PacketPlayInUseEntity {

        /**
         * A single shared zero vector, returned by d() for every instance.
         */
        private static final Vec3D zero = new Vec3D(0, 0, 0);

        /**
         * The target is held as an object, so it stays fixed even if its id is never looked up.
         */
        private final net.minecraft.server.v1_16_R3.Entity entity;
        private final EnumHand hand;
        private final boolean sneak;
        private final EnumEntityUseAction action;

        /**
         * Fields are stored as given; no superclass field is set, so every accessor below answers
         * from these fields.
         */
        public PacketPlayInUseModelEntity(net.minecraft.server.v1_16_R3.Entity entity, EnumHand hand, EnumEntityUseAction action, boolean sneak) {
            this.entity = entity;
            this.hand = hand;
            this.action = action;
            this.sneak = sneak;
        }

        /**
         * Ignores the world argument and always returns the stored entity.
         */
        public net.minecraft.server.v1_16_R3.Entity a(net.minecraft.server.v1_16_R3.World world) {
            return this.entity;
        }

        /**
         * Returns the action given at construction, INTERACT or INTERACT_AT as used by
         * playerInteractEntity.
         */
        public EnumEntityUseAction b() {
            return this.action;
        }

        /**
         * Returns the hand chosen from the Bukkit slot.
         */
        public EnumHand c() {
            return this.hand;
        }

        /**
         * Always returns the shared zero vector, whatever the action.
         */
        public Vec3D d() {
            return zero;
        }

        /**
         * Returns the sneaking state captured when the packet was built.
         */
        public boolean e() {
            return this.sneak;
        }
    }
}
