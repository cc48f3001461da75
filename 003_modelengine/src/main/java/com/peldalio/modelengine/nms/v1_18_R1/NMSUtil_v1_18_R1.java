/*
 * Bridges the plugin's NMSUtils API to this server version's internal classes. Each joining player
 * gets an MEChannelHandler placed in their Netty pipeline and stored in the shared handlers map.
 * The ModeledEntity spawn and despawn senders build one packet, record it in each in-range
 * player's handler and pass it to b.a. Players not injected through injectPlayer are skipped by
 * those senders, so injection must come first. Other methods resize, move or hide entity handles,
 * build packet-based bone, name tag, mount and VFX wrappers by animation mode, and wrap the
 * world's tracked-entity entries as range managers.
 */
package com.peldalio.modelengine.nms.v1_18_R1;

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
import com.peldalio.modelengine.nms.v1_18_R1.controller.MELookController;
import com.peldalio.modelengine.nms.v1_18_R1.controller.MEMoveController;
import com.peldalio.modelengine.nms.v1_18_R1.hitbox.HitboxEntity;
import com.peldalio.modelengine.nms.v1_18_R1.hitbox.OBB;
import com.peldalio.modelengine.nms.v1_18_R1.packet.MEChannelHandler;
import com.peldalio.modelengine.nms.v1_18_R1.packet.entity.PacketArmorStandA;
import com.peldalio.modelengine.nms.v1_18_R1.packet.entity.PacketArmorStandB;
import com.peldalio.modelengine.nms.v1_18_R1.packet.entity.PacketMountA;
import com.peldalio.modelengine.nms.v1_18_R1.packet.entity.PacketMountB;
import com.peldalio.modelengine.nms.v1_18_R1.packet.entity.PacketNameTagA;
import com.peldalio.modelengine.nms.v1_18_R1.packet.entity.PacketNameTagB;
import com.peldalio.modelengine.nms.v1_18_R1.packet.entity.PacketVFXB;
import com.peldalio.modelengine.nms.v1_18_R1.packet.entity.RangeManager;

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
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class NMSUtil_v1_18_R1 implements NMSUtils {

    /**
     * Filled by injectPlayer on the calling thread and emptied by removePlayer on the channel's
     * event loop, so the map is read and written from more than one thread.
     */
    private final Map<Player, MEChannelHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Does nothing here; all per-player state is set up in injectPlayer.
     */
    @Override
    public void init() {

    }

    @Override
    public void injectPlayer(Player player) {
        EntityPlayer ply = ((CraftPlayer) player).getHandle();
        MEChannelHandler cdh = new MEChannelHandler(ply);
        // The handler is stored before the pipeline is searched. If no NetworkManager entry is
        // found, the map entry exists but the handler is not in the pipeline.
        handlers.put(player, cdh);

        // Insert the handler right before the network manager in the pipeline
        Channel channel = ply.b.a().k;
        ChannelPipeline pipeline = channel.pipeline();
        // Pipeline entries are walked in order and the break stops after the first NetworkManager
        // match. Netty rejects a second handler with the same name, so at most one insertion is
        // made.
        for (String s : pipeline.toMap().keySet()) {
            if (pipeline.get(s) instanceof NetworkManager) {
                pipeline.addBefore(s, "model_engine_packet_handler", cdh);
                break;
            }
        }
    }

    @Override
    public void removePlayer(Player player) {
        Channel channel = ((CraftPlayer) player).getHandle().b.a().k;
        // The map removal and pipeline removal run later on the channel's own event loop, not on
        // the caller's thread. The method returns before they run, and the returned Future is not
        // kept.
        channel.eventLoop().submit(() -> {
            handlers.remove(player);
            channel.pipeline().remove("model_engine_packet_handler");
            return null;
        });
    }

    @Override
    public void setEntitySize(Entity entity, float x, float y, float height) {
        try {
            net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();
            // The box is centred on dc() and di() with full width x, and rises y from de(). For
            // example, with x = 2, y = 3 and dc() = 10, it spans 9 to 11 on that axis.
            ent.a(new AxisAlignedBB(ent.dc() - x / 2, ent.de(), ent.di() - x / 2, ent.dc() + x / 2, ent.de() + y, ent.di() + x / 2));
            // The field writes go through reflection. The height argument is stored separately
            // from y, and x serves as both the EntitySize width and the box's horizontal extent.
            FieldUtils.getField(net.minecraft.world.entity.Entity.class, "aZ").setFloat(ent, height);
            FieldUtils.getField(net.minecraft.world.entity.Entity.class, "aY").set(ent, new EntitySize(x, y, false));

        } catch (IllegalAccessException e) {
            // Only IllegalAccessException is caught. The box set above stays applied and the
            // method returns normally.
            e.printStackTrace();
        }
    }

    @Override
    public void sendSpawnPacket(ModeledEntity entity) {
        // Only BukkitEntity wrappers are handled; any other BaseEntity kind sends nothing.
        if (!(entity.getEntity() instanceof BukkitEntity))
            return;

        Packet<PacketListenerPlayOut> packet;
        // Living entities get the living-spawn packet and all others the generic spawn packet.
        // Both are built from the same handle cast as fits.
        if (entity.getEntity().isLivingEntity()) {
            packet = new PacketPlayOutSpawnEntityLiving(((CraftLivingEntity) entity.getEntity().getBase()).getHandle());
        } else {
            packet = new PacketPlayOutSpawnEntity(((CraftEntity) entity.getEntity().getBase()).getHandle());
        }
        // A single packet instance is shared by every recipient. Null entries, the modeled entity
        // itself when it is a player, and players with no injected handler are skipped.
        for (Player player : entity.getPlayerInRange()) {
            if (player == null || entity.getEntity().getBase() == player)
                continue;

            MEChannelHandler handler = handlers.get(player);
            if (handler == null)
                continue;

            // The packet is added to the handler's packet collection before it is passed to b.a
            // for this player.
            handler.packet.add(packet);
            ((CraftPlayer) player).getHandle().b.a(packet);
        }
    }

    /**
     * getRangeManager returns null for an untracked entity, which is skipped here and in the
     * despawn overload below.
     */
    @Override
    public void sendSpawnPacket(Entity entity) {
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if (tracker == null)
            return;
        tracker.a(((CraftEntity) entity).getHandle().S());
    }

    @Override
    public void sendDespawnPacket(ModeledEntity entity) {
        if (!(entity.getEntity() instanceof BukkitEntity))
            return;

        // The destroy packet carries only the entity id, so it is built once and reused for all
        // recipients.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntity().getEntityId());
        for (Player player : entity.getPlayerInRange()) {
            if (player == null || entity.getEntity().getBase() == player)
                continue;

            MEChannelHandler handler = handlers.get(player);
            if (handler == null)
                continue;

            handler.packet.add(packet);
            ((CraftPlayer) player).getHandle().b.a(packet);
        }
    }

    /**
     * Same flow as the ModeledEntity overload, but the type check and player range come from the
     * VFX entity.
     */
    @Override
    public void sendDespawnPacket(VFXEntity entity) {
        if (!(entity.getEntity() instanceof BukkitEntity))
            return;

        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntity().getEntityId());
        for (Player player : entity.getPlayerInRange()) {
            if (player == null || entity.getEntity().getBase() == player)
                continue;

            MEChannelHandler handler = handlers.get(player);
            if (handler == null)
                continue;

            handler.packet.add(packet);
            ((CraftPlayer) player).getHandle().b.a(packet);
        }
    }

    @Override
    public void sendDespawnPacket(Entity entity) {
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if (tracker == null)
            return;
        tracker.a();
    }

    @Override
    public void sendPlayerSpawnPacket(ModeledEntity entity) {
        // Only BukkitPlayer wrappers are handled. Five packets are built once, outside the loop,
        // and reused for each recipient.
        if (!(entity.getEntity() instanceof BukkitPlayer))
            return;

        EntityPlayer nmsPlayer = ((CraftPlayer) entity.getEntity().getBase()).getHandle();
        PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(nmsPlayer);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(nmsPlayer.ae(), nmsPlayer.ai(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(nmsPlayer.ae(), nmsPlayer.ep().b());

        List<Pair<EnumItemSlot, ItemStack>> equip = new ArrayList<>();
        // Adds one pair per EnumItemSlot value in enum order, so the equipment packet lists every
        // slot.
        for (EnumItemSlot slot : EnumItemSlot.values())
            equip.add(new Pair<>(slot, nmsPlayer.b(slot)));
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(nmsPlayer.ae(), equip);

        // Converts degrees to a 256-step angle. For example, 90 gives 64 and -90 gives -64, while
        // 270 gives 192, which the byte cast turns into -64, the same direction as -90.
        PacketPlayOutEntityHeadRotation rotation = new PacketPlayOutEntityHeadRotation(nmsPlayer, (byte) (nmsPlayer.getBukkitYaw() * 256F / 360F));

        for (Player player : entity.getPlayerInRange()) {
            if (player == null || entity.getEntity().getBase() == player)
                continue;

            MEChannelHandler handler = handlers.get(player);
            if (handler == null)
                continue;

            // Only the spawn packet is recorded in the handler. The four follow-up packets go to
            // b.a directly, after the spawn packet and in a fixed order.
            handler.packet.add(spawn);
            ((CraftPlayer) player).getHandle().b.a(spawn);
            ((CraftPlayer) player).getHandle().b.a(emd);
            ((CraftPlayer) player).getHandle().b.a(ua);
            ((CraftPlayer) player).getHandle().b.a(eeq);
            ((CraftPlayer) player).getHandle().b.a(rotation);
        }
    }

    @Override
    public void sendPlayerDespawnPacket(ModeledEntity entity) {
        // Delegates to the ModeledEntity despawn, so its BukkitEntity check and recipient filters
        // apply unchanged.
        sendDespawnPacket(entity);
    }

    @Override
    public void playerAttackEntity(Player player, Entity entity) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();

        entityPlayer.d(ent);

    }

    @Override
    public void playerInteractEntity(Player player, Entity entity, EquipmentSlot slot) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();

        EnumHand hand;
        // Only HAND and OFF_HAND map to an EnumHand. Armor and other slots return without building
        // or passing any packet.
        switch (slot) {
            case HAND -> hand = EnumHand.a;
            case OFF_HAND -> hand = EnumHand.b;
            default -> {return;}
        }

        // Two use-entity packets are built for the same entity, sneak state and hand; the second
        // also carries a zero Vec3D. Both are passed to b.a, first then second.
        PacketPlayInUseEntity click1 = PacketPlayInUseEntity.a(ent, player.isSneaking(), hand);
        PacketPlayInUseEntity click2 = PacketPlayInUseEntity.a(ent, player.isSneaking(), hand, new Vec3D(0, 0, 0));

        entityPlayer.b.a(click1);
        entityPlayer.b.a(click2);
    }

    @Override
    public void playerSwingArm(Player player, EquipmentSlot slot) {
        // There is no default branch, so any slot other than the two hands does nothing.
        switch (slot) {
            case HAND -> ((CraftPlayer) player).getHandle().a(EnumHand.a);
            case OFF_HAND -> ((CraftPlayer) player).getHandle().a(EnumHand.b);
        }
    }

    @Override
    public void setEntityPosition(Entity entity, double x, double y, double z, double yaw, double pitch) {
        net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();
        // Yaw and pitch are narrowed from double to float before the call.
        ent.a(x, y, z, (float) yaw, (float) pitch);
    }

    @Override
    public void setInvisible(Entity entity, boolean invisible) {
        net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();
        ent.j(invisible);
    }

    @Override
    public void forceTeleport(ModeledEntity model, Entity entity) {
        net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();

        // Built once and passed to every player in model range. Unlike the spawn and despawn
        // senders, no player is filtered out and nothing is recorded in a handler.
        PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(ent);

        for (Player player : model.getPlayerInRange()) {
            ((CraftPlayer) player).getHandle().b.a(tpA);
        }
    }

    /**
     * The height is narrowed to float and written straight into field P of the handle.
     */
    @Override
    public void setStepHeight(Entity entity, double height) {
        ((CraftEntity) entity).getHandle().P = (float) height;
    }

    /**
     * These three getters read fields M, N and O of the handle directly, without going through the
     * Bukkit API.
     */
    @Override
    public double getLastX(Entity entity) {
        return ((CraftEntity) entity).getHandle().M;
    }

    @Override
    public double getLastY(Entity entity) {
        return ((CraftEntity) entity).getHandle().N;
    }

    @Override
    public double getLastZ(Entity entity) {
        return ((CraftEntity) entity).getHandle().O;
    }

    /**
     * Entities with no move controller fall back to their current Bukkit location. For example, a
     * non-mob at x = 12.5 returns 12.5 rather than a controller target. The Y and Z getters follow
     * the same rule.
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
        return (((CraftEntity) entity).getHandle().do_());
    }

    @Override
    public WrapperArmorStand createBoneArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
        // Modes A and B pick the matching packet class; any other mode returns null, which callers
        // must handle. The name tag and mount factories below follow the same rule.
        return switch (mode) {
            case A -> new PacketArmorStandA(location, model);
            case B -> new PacketArmorStandB(location, model);
            default -> null;
        };
    }

    @Override
    public WrapperArmorStand createVFXArmorStand(VFXEntity entity, ConfigManager.AnimationMode mode) {
        // The mode argument is ignored; the VFX wrapper is always PacketVFXB.
        return new PacketVFXB(entity);
    }

    @Override
    public INameTag createNameTagArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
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
    public IHitbox createSubHitbox(Location location, PartEntity model, IHitboxActionListener listener, float width, float height, float depth) {
        // A hitbox is only built when the modeled entity's base is a LivingEntity; otherwise the
        // method returns null.
        BaseEntity<?> base = model.getActiveModel().getModeledEntity().getEntity();
        if (!(base.getBase() instanceof LivingEntity))
            return null;

        return new HitboxEntity(location, (LivingEntity) base.getBase(), listener, width, height, depth);
    }

    @Override
    public OrientedBoundingBox getOrientedBoundingBox(Entity entity) {
        // Only a bounding box installed as an OBB yields a result; an ordinary AxisAlignedBB
        // returns null.
        AxisAlignedBB aabb = ((CraftEntity) entity).getHandle().cw();
        if (!(aabb instanceof OBB))
            return null;
        return ((OBB) aabb).getBukkit();
    }

    @Override
    public WrapperMoveController overrideMoveController(ModeledEntity model) {
        // A controller is returned only for living entities whose handle is an EntityInsentient.
        // Players and other non-mob living entities get null.
        if (!model.getEntity().isLivingEntity())
            return null;

        EntityLiving living = ((CraftLivingEntity) model.getEntity().getBase()).getHandle();
        if (living instanceof EntityInsentient) {
            return new MEMoveController((EntityInsentient) living, model);
        } else {
            return null;
        }
    }

    @Override
    public WrapperLookController overrideLookController(ModeledEntity model) {
        if (!model.getEntity().isLivingEntity())
            return null;

        EntityLiving living = ((CraftLivingEntity) model.getEntity().getBase()).getHandle();
        if (living instanceof EntityInsentient) {
            return new MELookController((EntityInsentient) living, model);
        } else {
            return null;
        }
    }

    @Override
    public WrapperRangeManager wrapRangeManager(ModeledEntity model) {
        WorldServer level = ((CraftWorld) model.getEntity().getLocation().getWorld()).getHandle();
        // Looks up the world's tracked-entity map by entity id. A missing entry yields a
        // DefaultRangeManager, so this method never returns null, unlike getRangeManager.
        PlayerChunkMap.EntityTracker trackedEntity = level.k().a.I.get(model.getEntity().getEntityId());

        if (trackedEntity == null) {
            return new DefaultRangeManager();
        }
        return new RangeManager(trackedEntity);
    }

    /**
     * Same lookup as above for callers that have only a world and an entity id.
     */
    @Override
    public WrapperRangeManager wrapRangeManager(World world, int entId) {
        WorldServer level = ((CraftWorld) world).getHandle();
        PlayerChunkMap.EntityTracker trackedEntity = level.k().a.I.get(entId);

        if (trackedEntity == null) {
            return new DefaultRangeManager();
        }
        return new RangeManager(trackedEntity);
    }

    /**
     * Returns the raw tracker entry, or null when the id is not tracked in that world; the Entity
     * spawn and despawn overloads rely on this null.
     */
    protected PlayerChunkMap.EntityTracker getRangeManager(Entity entity) {
        WorldServer level = ((CraftWorld) entity.getLocation().getWorld()).getHandle();
        return level.k().a.I.get(entity.getEntityId());
    }

    /**
     * Returns null for handles that are not EntityInsentient; the getWanted getters treat that as
     * a fallback to the current location.
     */
    protected ControllerMove getMoveControl(Entity entity) {
        net.minecraft.world.entity.Entity en = ((CraftEntity) entity).getHandle();
        if (!(en instanceof EntityInsentient))
            return null;

        EntityInsentient mob = (EntityInsentient) en;
        return mob.A();
    }
}
