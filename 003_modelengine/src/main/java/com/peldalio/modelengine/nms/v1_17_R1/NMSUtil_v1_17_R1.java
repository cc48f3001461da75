/*
 * Bridges the plugin's model API to the server's internal entity and networking classes for this
 * one server build. It does this by casting Bukkit objects to their CraftBukkit handles and
 * working on the handles directly. Spawn and despawn sends go to each player in a model's range,
 * and only to players that injectPlayer has registered with a per-player channel handler. Other
 * methods reach into handle fields, movement controllers and the world's entity tracker map. Most
 * methods cast without checking types, so they expect entities, players and worlds to be the
 * CraftBukkit implementations.
 */
package com.peldalio.modelengine.nms.v1_17_R1;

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
import com.peldalio.modelengine.nms.v1_17_R1.controller.MELookController;
import com.peldalio.modelengine.nms.v1_17_R1.controller.MEMoveController;
import com.peldalio.modelengine.nms.v1_17_R1.hitbox.HitboxEntity;
import com.peldalio.modelengine.nms.v1_17_R1.hitbox.OBB;
import com.peldalio.modelengine.nms.v1_17_R1.packet.MEChannelHandler;
import com.peldalio.modelengine.nms.v1_17_R1.packet.entity.PacketArmorStandA;
import com.peldalio.modelengine.nms.v1_17_R1.packet.entity.PacketArmorStandB;
import com.peldalio.modelengine.nms.v1_17_R1.packet.entity.PacketMountA;
import com.peldalio.modelengine.nms.v1_17_R1.packet.entity.PacketMountB;
import com.peldalio.modelengine.nms.v1_17_R1.packet.entity.PacketNameTagA;
import com.peldalio.modelengine.nms.v1_17_R1.packet.entity.PacketNameTagB;
import com.peldalio.modelengine.nms.v1_17_R1.packet.entity.RangeManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketListenerPlayOut;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.EnumHand;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntitySize;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Every method expects its Bukkit arguments to be CraftBukkit objects; passing any other
 * implementation fails with a ClassCastException at the cast.
 */
public class NMSUtil_v1_17_R1 implements NMSUtils {

    /**
     * Holds one channel handler per injected player. The map is concurrent because removePlayer
     * takes entries out on the player's network event loop, while the send methods read it from
     * whatever thread calls them.
     */
    private final Map<Player, MEChannelHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void init() {

    }

    /**
     * Must be called before a player can receive the per-player sends below, because they skip
     * players with no entry in handlers.
     */
    @Override
    public void injectPlayer(Player player) {

        final EntityPlayer ply = ((CraftPlayer) player).getHandle();
        final MEChannelHandler cdh = new MEChannelHandler(ply);
        // The handler goes into the map before the pipeline search, so it stays registered even if
        // no matching pipeline entry is found.
        handlers.put(player, cdh);

        final ChannelPipeline pipeline = ply.b.a().k.pipeline();
        // Scans the pipeline by name and inserts the handler just ahead of the first entry that is
        // a NetworkManager, then stops. Netty rejects a duplicate name in addBefore, so injecting
        // the same player twice throws there.
        for (String name : pipeline.toMap().keySet())
            if (pipeline.get(name) instanceof NetworkManager) {
                pipeline.addBefore(name, "model_engine_packet_handler", cdh);
                break;
            }
    }

    /**
     * Pairs with injectPlayer: it removes the pipeline entry by the same fixed name, so the two
     * names must stay identical.
     */
    @Override
    public void removePlayer(Player player) {

        final Channel channel = ((CraftPlayer) player).getHandle().b.a().k;
        // Both removals run on the channel's own event loop, after any work already queued there.
        // The lambda returns null so that it is submitted as a Callable.
        channel.eventLoop().submit(() -> {
            handlers.remove(player);
            channel.pipeline().remove("model_engine_packet_handler");
            return null;
        });
    }

    /**
     * Builds a box centred on the entity's X and Z, x wide on both horizontal axes, rising y from
     * its feet. For x = 0.6 and y = 1.8 at (10, 64, 10), the box spans 9.7 to 10.3 horizontally
     * and 64 to 65.8 vertically.
     */
    @Override
    public void setEntitySize(Entity entity, float x, float y, float height) {

        try {
            final net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();

            // The box is applied first, so if a reflective write below fails, the new box stays in
            // place while the later fields keep their old values.
            ent.a(new AxisAlignedBB(ent.locX() - x / 2f, ent.locY(), ent.locZ() - x / 2f,
                    ent.locX() + x / 2f, ent.locY() + y, ent.locZ() + x / 2f));

            FieldUtils.getField(net.minecraft.world.entity.Entity.class, "aX")
                    .setFloat(ent, height);
            FieldUtils.getField(net.minecraft.world.entity.Entity.class, "aW")
                    .set(ent, new EntitySize(x, y, false));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendSpawnPacket(ModeledEntity entity) {

        // Entities that are not BukkitEntity wrappers are ignored, so nothing is sent for them.
        if (!(entity.getEntity() instanceof BukkitEntity))
            return;
        final Packet<PacketListenerPlayOut> packet;
        // Living entities need the living spawn packet, and all others use the generic one. One
        // packet object is built and shared by every recipient.
        if (entity.getEntity().isLivingEntity())
            packet = new PacketPlayOutSpawnEntityLiving(
                    ((CraftLivingEntity) entity.getEntity().getBase()).getHandle());
        else
            packet = new PacketPlayOutSpawnEntity(
                    ((CraftEntity) entity.getEntity().getBase()).getHandle());


        for (Player player : entity.getPlayerInRange()) {
            // Skips null slots and the entity's own base, so a player being modeled is never sent
            // a spawn of itself.
            if (player != null && entity.getEntity().getBase() != player) {
                final MEChannelHandler handler = handlers.get(player);
                if (handler == null)
                    continue;

                // Each packet is added to the handler's packet collection before it is sent to
                // that player.
                handler.packet.add(packet);
                ((CraftPlayer) player).getHandle().b.sendPacket(packet);
            }
        }
    }

    @Override
    public void sendSpawnPacket(Entity entity) {

        // An entity the world is not tracking has no tracker, and nothing is sent.
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if (tracker != null)
            tracker.broadcast(((CraftEntity) entity).getHandle().getPacket());
    }

    @Override
    public void sendDespawnPacket(ModeledEntity entity) {

        if (!(entity.getEntity() instanceof BukkitEntity))
            return;

        // The destroy packet carries just the entity id, so it can be built once for all viewers.
        final PacketPlayOutEntityDestroy packet =
                new PacketPlayOutEntityDestroy(entity.getEntity().getEntityId());

        for (Player player : entity.getPlayerInRange()) {
            if (player != null && entity.getEntity().getBase() != player) {
                final MEChannelHandler handler = handlers.get(player);
                if (handler == null)
                    continue;

                handler.packet.add(packet);
                ((CraftPlayer) player).getHandle().b.sendPacket(packet);
            }
        }
    }

    @Override
    public void sendDespawnPacket(VFXEntity entity) {

        // Same flow as the ModeledEntity overload, but the viewers are taken from the VFX entity's
        // own range list.
        if (!(entity.getEntity() instanceof BukkitEntity))
            return;

        final PacketPlayOutEntityDestroy packet =
                new PacketPlayOutEntityDestroy(entity.getEntity().getEntityId());

        for (Player player : entity.getPlayerInRange()) {
            if (player != null && entity.getEntity().getBase() != player) {
                final MEChannelHandler handler = handlers.get(player);
                if (handler == null)
                    continue;

                handler.packet.add(packet);
                ((CraftPlayer) player).getHandle().b.sendPacket(packet);
            }
        }
    }

    @Override
    public void sendDespawnPacket(Entity entity) {

        // As in sendSpawnPacket(Entity), an untracked entity is skipped.
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if (tracker != null)
            tracker.a();
    }

    /**
     * Rebuilds everything a client needs to show a player: spawn, full metadata, attributes,
     * equipment and head rotation. All are built once and sent to each viewer in that order.
     */
    @Override
    public void sendPlayerSpawnPacket(ModeledEntity entity) {

        if (!(entity.getEntity() instanceof BukkitPlayer))
            return;

        final EntityPlayer nmsPlayer =
                ((CraftPlayer) entity.getEntity().getBase()).getHandle();

        final PacketPlayOutNamedEntitySpawn spawn =
                new PacketPlayOutNamedEntitySpawn(nmsPlayer);
        // The true argument builds the metadata packet from the player's full data watcher.
        final PacketPlayOutEntityMetadata emd =
                new PacketPlayOutEntityMetadata(nmsPlayer.getId(), nmsPlayer.getDataWatcher(), true);
        final PacketPlayOutUpdateAttributes ua =
                new PacketPlayOutUpdateAttributes(nmsPlayer.getId(),
                        nmsPlayer.getAttributeMap().b());

        // Adds one pair for every EnumItemSlot value, so empty slots are included along with
        // equipped ones.
        final List<Pair<EnumItemSlot, ItemStack>> equip = new ArrayList<>();
        for (EnumItemSlot slot : EnumItemSlot.values())
            equip.add(new Pair<>(slot, nmsPlayer.getEquipment(slot)));
        final PacketPlayOutEntityEquipment eeq =
                new PacketPlayOutEntityEquipment(nmsPlayer.getId(), equip);

        // Converts yaw in degrees to the 256-step byte angle. A yaw of 90 gives 90 × 256 / 360 =
        // 64, and a yaw of 180 gives 128.
        final PacketPlayOutEntityHeadRotation rotation = new PacketPlayOutEntityHeadRotation(nmsPlayer,
                (byte) (nmsPlayer.getBukkitYaw() * 256.0F / 360.0F));

        for (Player player : entity.getPlayerInRange()) {
            if (player != null && entity.getEntity().getBase() != player) {
                final MEChannelHandler handler = handlers.get(player);
                if (handler == null)
                    continue;

                // Only the spawn packet goes into the handler's collection. The four follow-up
                // packets are sent without being added.
                handler.packet.add(spawn);
                ((CraftPlayer) player).getHandle().b.sendPacket(spawn);
                ((CraftPlayer) player).getHandle().b.sendPacket(emd);
                ((CraftPlayer) player).getHandle().b.sendPacket(ua);
                ((CraftPlayer) player).getHandle().b.sendPacket(eeq);
                ((CraftPlayer) player).getHandle().b.sendPacket(rotation);
            }
        }
    }

    /**
     * Delegates to the ModeledEntity despawn, so nothing is sent unless the entity passes that
     * method's BukkitEntity check.
     */
    @Override
    public void sendPlayerDespawnPacket(ModeledEntity entity) {

        sendDespawnPacket(entity);
    }

    @Override
    public void playerAttackEntity(Player player, org.bukkit.entity.Entity entity) {

        final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        final net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();

        entityPlayer.attack(ent);
    }

    /**
     * Builds two use-entity packets and hands them to the player's b.a in order: first one without
     * a position, then one with the zero vector (0, 0, 0).
     */
    @Override
    public void playerInteractEntity(Player player, Entity entity, EquipmentSlot slot) {

        final EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        final net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();

        final EnumHand hand;
        switch (slot) {
            case HAND -> hand = EnumHand.a;
            case OFF_HAND -> hand = EnumHand.b;
            // Any slot other than the two hands ends the call with no packets built.
            default -> {
                return;
            }
        }

        final PacketPlayInUseEntity click1 =
                PacketPlayInUseEntity.a(ent, player.isSneaking(), hand);
        final PacketPlayInUseEntity click2 =
                PacketPlayInUseEntity.a(ent, player.isSneaking(), hand, new Vec3D(0, 0, 0));

        entityPlayer.b.a(click1);
        entityPlayer.b.a(click2);
    }

    @Override
    public void playerSwingArm(Player player, EquipmentSlot slot) {

        // With no default branch, slots other than HAND and OFF_HAND do nothing.
        switch (slot) {
            case HAND -> ((CraftPlayer) player).getHandle().swingHand(EnumHand.a);
            case OFF_HAND -> ((CraftPlayer) player).getHandle().swingHand(EnumHand.b);
        }
    }

    @Override
    public void setEntityPosition(Entity entity, double x, double y, double z, double yaw, double pitch) {

        final net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();
        // Yaw and pitch are narrowed from double to float here.
        ent.setLocation(x, y, z, (float) yaw, (float) pitch);
    }

    @Override
    public void setInvisible(Entity entity, boolean invisible) {

        final net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();
        ent.setInvisible(invisible);
    }

    /**
     * The teleport packet is built from the entity's current handle state. Unlike the spawn sends,
     * it is sent to every player in the model's range, with no null, self or handler check, and it
     * is not added to any handler collection.
     */
    @Override
    public void forceTeleport(ModeledEntity model, Entity entity) {
        final net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();

        final PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(ent);
        for (Player player : model.getPlayerInRange())
            ((CraftPlayer) player).getHandle().b.sendPacket(tpA);
    }

    @Override
    public void setStepHeight(Entity entity, double height) {
        ((CraftEntity)entity).getHandle().O_2 = (float) height;
    }

    @Override
    public double getLastX(Entity entity) {

        // Returns handle field L as is. The Y and Z getters below read M and N the same way.
        return ((CraftEntity) entity).getHandle().L;
    }

    @Override
    public double getLastY(Entity entity) {

        return ((CraftEntity) entity).getHandle().M;
    }

    @Override
    public double getLastZ(Entity entity) {

        return ((CraftEntity) entity).getHandle().N;
    }

    /**
     * Uses the mob's move controller when there is one. Otherwise it falls back to the entity's
     * current Bukkit location, so a non-mob entity at X = 12.5 reports 12.5.
     */
    @Override
    public double getWantedX(Entity entity) {

        final ControllerMove c = getMoveControl(entity);

        return c == null ? entity.getLocation().getX() : c.d();
    }

    @Override
    public double getWantedY(Entity entity) {

        final ControllerMove c = getMoveControl(entity);

        return c == null ? entity.getLocation().getY() : c.e();
    }

    @Override
    public double getWantedZ(Entity entity) {

        final ControllerMove c = getMoveControl(entity);

        return c == null ? entity.getLocation().getZ() : c.f();
    }

    @Override
    public boolean isDead(Entity entity) {

        // Reads the handle's removed state rather than its health.
        return ((CraftEntity) entity).getHandle().isRemoved();
    }

    @Override
    public WrapperArmorStand createBoneArmorStand(Location location, PartEntity model,
            ConfigManager.AnimationMode mode) {

        // Only modes A and B produce a stand. Any other mode returns null, which callers must
        // handle.
        return switch (mode) {
            case A -> new PacketArmorStandA(location, model);
            case B -> new PacketArmorStandB(location, model);
            default -> null;
        };
    }

    @Override
    public WrapperArmorStand createVFXArmorStand(VFXEntity entity, ConfigManager.AnimationMode mode) {

        return null;
    }

    @Override
    public INameTag createNameTagArmorStand(Location location, PartEntity model,
            ConfigManager.AnimationMode mode) {

        // Same mode rule as createBoneArmorStand: any mode other than A or B gives null.
        return switch (mode) {
            case A -> new PacketNameTagA(location, model);
            case B -> new PacketNameTagB(location, model);
            default -> null;
        };
    }

    @Override
    public IMount createMountArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {

        return switch (mode) {
            case A -> new PacketMountA(location, model);
            case B -> new PacketMountB(location, model);
            default -> null;
        };
    }

    @Override
    public IHitbox createSubHitbox(Location location, PartEntity model, IHitboxActionListener listener,
            float width, float height, float depth) {

        // The hitbox is tied to the modeled entity's base rather than the part, and a base that is
        // not a LivingEntity gets no hitbox (null).
        final BaseEntity<?> base = model.getActiveModel().getModeledEntity().getEntity();

        if (base.getBase() instanceof LivingEntity)
            return new HitboxEntity(location, (LivingEntity) base.getBase(), listener, width, height, depth);

        return null;
    }

    @Override
    public OrientedBoundingBox getOrientedBoundingBox(Entity entity) {

        final AxisAlignedBB aabb = ((CraftEntity) entity).getHandle().getBoundingBox();
        // Returns null unless the handle's current bounding box is an OBB instance, so a plain
        // axis-aligned box yields no oriented box.
        if (!(aabb instanceof OBB))
            return null;

        return ((OBB) aabb).getBukkit();
    }

    @Override
    public WrapperMoveController overrideMoveController(ModeledEntity model) {

        // Both checks are needed: a controller is built only for living entities whose handle is
        // an EntityInsentient, and null is returned in every other case.
        if (!model.getEntity().isLivingEntity())
            return null;

        final EntityLiving living = ((CraftLivingEntity) model.getEntity().getBase()).getHandle();

        if (living instanceof EntityInsentient)
            return new MEMoveController((EntityInsentient) living, model);
        else
            return null;
    }

    @Override
    public WrapperLookController overrideLookController(ModeledEntity model) {

        // Mirrors overrideMoveController, with the same null cases.
        if (!model.getEntity().isLivingEntity())
            return null;

        final EntityLiving living = ((CraftLivingEntity) model.getEntity().getBase()).getHandle();

        if (living instanceof EntityInsentient)
            return new MELookController((EntityInsentient) living, model);
        else
            return null;
    }

    @Override
    public WrapperRangeManager wrapRangeManager(ModeledEntity model) {

        // Looks up the entity's tracker by id in the world's tracker map. When the entity is not
        // tracked, a DefaultRangeManager is returned, so callers never receive null from either
        // overload.
        final WorldServer level =
                ((CraftWorld) model.getEntity().getLocation().getWorld()).getHandle();
        final PlayerChunkMap.EntityTracker trackedEntity = ((ChunkProviderServer) level.getChunkProvider()).a.G
                .get(model.getEntity().getEntityId());

        if (trackedEntity == null)
            return new DefaultRangeManager();
        else
            return new RangeManager(trackedEntity);
    }

    @Override
    public WrapperRangeManager wrapRangeManager(World world, int entId) {

        final WorldServer level = ((CraftWorld) world).getHandle();
        // Same lookup as the ModeledEntity overload, keyed by a raw entity id in the given world.
        final PlayerChunkMap.EntityTracker trackedEntity = ((ChunkProviderServer) level.getChunkProvider()).a.G
                .get(entId);

        if (trackedEntity == null)
            return new DefaultRangeManager();
        else
            return new RangeManager(trackedEntity);
    }

    /**
     * Unlike wrapRangeManager, this returns the raw tracker and gives null for an untracked
     * entity, which the callers check.
     */
    protected PlayerChunkMap.EntityTracker getRangeManager(Entity entity) {

        final WorldServer level =
                ((CraftWorld) entity.getLocation().getWorld()).getHandle();
        return ((ChunkProviderServer) level.getChunkProvider()).a.G
                .get(entity.getEntityId());
    }

    /**
     * Returns null for any entity whose handle is not an EntityInsentient. The getWanted methods
     * rely on that null to fall back to the current location.
     */
    protected ControllerMove getMoveControl(Entity entity) {

        net.minecraft.world.entity.Entity en = ((CraftEntity) entity).getHandle();
        if (!(en instanceof EntityInsentient))
            return null;

        EntityInsentient mob = (EntityInsentient) en;
        return mob.getControllerMove();
    }
}
