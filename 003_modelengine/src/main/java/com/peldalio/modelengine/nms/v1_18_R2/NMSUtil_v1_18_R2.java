/*
 * Bridges the plugin's NMSUtils API to the server's internal entity and networking classes for one
 * server build. injectPlayer puts a per-player MEChannelHandler into both the handlers map and
 * that player's netty pipeline, and removePlayer takes it out of both. The packet-sending methods
 * build one packet set per call and give it to each in-range player that still has a handler, so
 * injectPlayer must run for a player before that player receives anything. The other methods build
 * packet-backed armor-stand wrappers, hitboxes and controllers, or look up the world's entity
 * tracker by entity id.
 */
package com.peldalio.modelengine.nms.v1_18_R2;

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
import com.peldalio.modelengine.nms.v1_18_R2.controller.MELookController;
import com.peldalio.modelengine.nms.v1_18_R2.controller.MEMoveController;
import com.peldalio.modelengine.nms.v1_18_R2.hitbox.HitboxEntity;
import com.peldalio.modelengine.nms.v1_18_R2.hitbox.OBB;
import com.peldalio.modelengine.nms.v1_18_R2.packet.MEChannelHandler;
import com.peldalio.modelengine.nms.v1_18_R2.packet.entity.PacketArmorStandA;
import com.peldalio.modelengine.nms.v1_18_R2.packet.entity.PacketArmorStandB;
import com.peldalio.modelengine.nms.v1_18_R2.packet.entity.PacketMountA;
import com.peldalio.modelengine.nms.v1_18_R2.packet.entity.PacketMountB;
import com.peldalio.modelengine.nms.v1_18_R2.packet.entity.PacketNameTagA;
import com.peldalio.modelengine.nms.v1_18_R2.packet.entity.PacketNameTagB;
import com.peldalio.modelengine.nms.v1_18_R2.packet.entity.PacketVFXB;
import com.peldalio.modelengine.nms.v1_18_R2.packet.entity.RangeManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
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
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class NMSUtil_v1_18_R2 implements NMSUtils {

    /**
     * Only injectPlayer adds entries and only removePlayer removes them, and removal runs on a
     * netty event-loop thread, so the map is concurrent; a player missing here is skipped by every
     * send method that looks up a handler.
     */
    private final Map<Player, MEChannelHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void init() {}

    @Override
    public void injectPlayer(Player player) {
        // The handler is stored in the map before it is added to the pipeline, so a send racing
        // with injection may find it already.
        EntityPlayer sp = ((CraftPlayer) player).getHandle();
        MEChannelHandler handler = new MEChannelHandler(sp);
        handlers.put(player, handler);
        // The same field chain is typed as a netty Channel in removePlayer, so this is that
        // player's channel pipeline.
        ChannelPipeline pipeline = sp.b.a().m.pipeline();
        // Insert the handler right before the server's network manager
        for (String s : pipeline.toMap().keySet()) {
            if (pipeline.get(s) instanceof NetworkManager) {
                pipeline.addBefore(s, "model_engine_packet_handler", handler);
                break;
            }
        }
    }

    @Override
    public void removePlayer(Player player) {
        Channel channel = ((CraftPlayer) player).getHandle().b.a().m;
        // Both steps run as one task on the channel's own event loop, so the map entry stays until
        // that task runs and sends before then still find the handler.
        channel.eventLoop().submit(() -> {
            handlers.remove(player);
            channel.pipeline().remove("model_engine_packet_handler");
            return null;
        });
    }

    @Override
    public void setEntitySize(Entity entity, float width, float height, float eyeHeight) {
        try {
            net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
            // The new box is centred on dc() and di() with half the width to each side, and rises
            // from de() by the height; for width 2 and height 3 it spans one unit either side and
            // three units up.
            nmsEntity.a(new AxisAlignedBB(
                    nmsEntity.dc() - width / 2,
                    nmsEntity.de(),
                    nmsEntity.di() - width / 2,
                    nmsEntity.dc() + width / 2,
                    nmsEntity.de() + height,
                    nmsEntity.di() + width / 2
            ));

            // Eye height and entity dimensions are private fields
            FieldUtils.getField(net.minecraft.world.entity.Entity.class, "ba").setFloat(nmsEntity, eyeHeight);
            // The eye height is written to "ba" first, so if that write fails, "aZ" keeps its old
            // dimensions while the box from above is already set.
            FieldUtils.getField(net.minecraft.world.entity.Entity.class, "aZ").set(nmsEntity, new EntitySize(width, height, false));
        } catch (IllegalAccessException e) {
            // A reflection failure is only printed; the method returns normally with whatever
            // changes were made before it.
            e.printStackTrace();
        }
    }

    @Override
    public void sendSpawnPacket(ModeledEntity modeledEntity) {
        // Entities whose base is not a BukkitEntity get no packet at all.
        if (!(modeledEntity.getEntity() instanceof BukkitEntity))
            return;

        Packet<?> packet;
        // Living entities get the living-spawn packet and all others the generic spawn packet;
        // either way one packet object is shared by every recipient.
        if (modeledEntity.getEntity().isLivingEntity()) {
            LivingEntity entity = (LivingEntity) modeledEntity.getEntity().getBase();
            packet = new PacketPlayOutSpawnEntityLiving(((CraftLivingEntity) entity).getHandle());

        } else {
            packet = new PacketPlayOutSpawnEntity(((CraftEntity) modeledEntity.getEntity().getBase()).getHandle());
        }

        for (Player player : modeledEntity.getPlayerInRange()) {
            if (player == null)
                continue;
            // The entity's own base is skipped, so a player wearing a model never receives a spawn
            // or destroy packet for itself.
            if (modeledEntity.getEntity().getBase() == player)
                continue;
            MEChannelHandler handler = handlers.get(player);
            if (handler == null)
                continue;

            // The packet is added to the handler's packet collection before it is passed to the
            // player's connection object.
            handler.packet.add(packet);
            ((CraftPlayer) player).getHandle().b.a(packet);
        }
    }

    @Override
    public void sendSpawnPacket(Entity entity) {
        // Uses the server's own tracker for this entity id; an entity with no tracker entry gets
        // nothing.
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if (tracker == null)
            return;
        tracker.a(((CraftEntity) entity).getHandle().S());
    }

    @Override
    public void sendDespawnPacket(ModeledEntity modeledEntity) {
        if (!(modeledEntity.getEntity() instanceof BukkitEntity))
            return;

        // The destroy packet carries only the entity id, and recipients are filtered exactly as in
        // the spawn method.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(modeledEntity.getEntity().getEntityId());
        for (Player player : modeledEntity.getPlayerInRange()) {
            if (player == null)
                continue;
            if (modeledEntity.getEntity().getBase() == player)
                continue;
            MEChannelHandler handler = handlers.get(player);
            if (handler == null)
                continue;

            handler.packet.add(packet);
            ((CraftPlayer) player).getHandle().b.a(packet);
        }
    }

    @Override
    public void sendDespawnPacket(VFXEntity vfxEntity) {
        if (!(vfxEntity.getEntity() instanceof BukkitEntity))
            return;

        // Same filtering as the modeled-entity overload, using the VFX entity's in-range players.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(vfxEntity.getEntity().getEntityId());
        for (Player player : vfxEntity.getPlayerInRange()) {
            if (player == null)
                continue;
            if (vfxEntity.getEntity().getBase() == player)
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
        // With no tracker entry for the entity id, nothing is sent.
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if (tracker == null)
            return;
        tracker.a();
    }

    @Override
    public void sendPlayerSpawnPacket(ModeledEntity modeledEntity) {
        // Only player-backed modeled entities take this path; others return without sending.
        if (!(modeledEntity.getEntity() instanceof BukkitPlayer))
            return;

        EntityPlayer sp = ((CraftPlayer) modeledEntity.getEntity().getBase()).getHandle();
        PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(sp);
        PacketPlayOutEntityMetadata data = new PacketPlayOutEntityMetadata(sp.ae(), sp.ai(), true);
        PacketPlayOutUpdateAttributes attributes = new PacketPlayOutUpdateAttributes(sp.ae(), sp.eq().b());
        // Every EnumItemSlot value is listed with its current item, so the equipment packet covers
        // all slots.
        List<Pair<EnumItemSlot, ItemStack>> list = new ArrayList<>();
        for (EnumItemSlot value : EnumItemSlot.values()) {
            list.add(new Pair<>(value, sp.b(value)));
        }
        PacketPlayOutEntityEquipment equipment = new PacketPlayOutEntityEquipment(sp.ae(), list);
        // The yaw is scaled so a full turn maps onto 256 steps: 90 degrees gives 64, and 180 gives
        // 128, which wraps to -128 in the byte cast.
        PacketPlayOutEntityHeadRotation head = new PacketPlayOutEntityHeadRotation(sp, (byte) (sp.getBukkitYaw() * 256.0F / 360.0F));

        for (Player player : modeledEntity.getPlayerInRange()) {
            if (player == null)
                continue;
            if (modeledEntity.getEntity().getBase() == player)
                continue;
            MEChannelHandler handler = handlers.get(player);
            if (handler == null)
                continue;

            // Only the spawn packet is added to the handler's collection; the metadata, attribute,
            // equipment and head packets are passed along untracked, in a fixed order after the
            // spawn.
            handler.packet.add(spawn);
            ((CraftPlayer) player).getHandle().b.a(spawn);
            ((CraftPlayer) player).getHandle().b.a(data);
            ((CraftPlayer) player).getHandle().b.a(attributes);
            ((CraftPlayer) player).getHandle().b.a(equipment);
            ((CraftPlayer) player).getHandle().b.a(head);
        }
    }

    @Override
    public void sendPlayerDespawnPacket(ModeledEntity modeledEntity) {
        // Removing a player model uses the plain destroy packet, with the same recipient
        // filtering.
        this.sendDespawnPacket(modeledEntity);
    }

    @Override
    public void playerAttackEntity(Player player, Entity entity) {
        ((CraftPlayer) player).getHandle().d(((CraftEntity) entity).getHandle());
    }

    @Override
    public void playerInteractEntity(Player player, Entity entity, EquipmentSlot slot) {
        EntityPlayer sp = ((CraftPlayer) player).getHandle();
        net.minecraft.world.entity.Entity hit = ((CraftEntity) entity).getHandle();

        EnumHand hand;
        // HAND maps to EnumHand.a and OFF_HAND to EnumHand.b; any other slot returns before any
        // packet is built.
        switch (slot) {
            case HAND -> hand = EnumHand.a;
            case OFF_HAND -> hand = EnumHand.b;
            default -> {
                return;
            }
        }

        PacketPlayInUseEntity interactPacket = PacketPlayInUseEntity.a(hit, player.isSneaking(), hand);
        // The second packet is the position-carrying variant, given a zero vector; both packets
        // reflect the player's current sneaking state and are passed to the player's own
        // connection object in this order.
        PacketPlayInUseEntity interactAtPacket = PacketPlayInUseEntity.a(hit, player.isSneaking(), hand, new Vec3D(0, 0, 0));

        sp.b.a(interactPacket);
        sp.b.a(interactAtPacket);
    }

    @Override
    public void playerSwingArm(Player player, EquipmentSlot slot) {
        // Slots other than HAND and OFF_HAND do nothing.
        switch (slot) {
            case HAND -> ((CraftPlayer) player).getHandle().a(EnumHand.a);
            case OFF_HAND -> ((CraftPlayer) player).getHandle().a(EnumHand.b);
        }
    }

    @Override
    public void setEntityPosition(Entity entity, double x, double y, double z, double yaw, double pitch) {
        ((CraftEntity) entity).getHandle().a(x, y, z, (float) yaw, (float) pitch);
    }

    @Override
    public void setInvisible(Entity entity, boolean value) {
        ((CraftEntity) entity).getHandle().j(value);
    }

    @Override
    public void forceTeleport(ModeledEntity modeledEntity, Entity entity) {
        net.minecraft.world.entity.Entity e = ((CraftEntity) entity).getHandle();
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(e);
        // Unlike the spawn and destroy methods, every player in range gets this packet, with no
        // handler lookup and no self skip.
        for (Player p : modeledEntity.getPlayerInRange()) {
            ((CraftPlayer) p).getHandle().b.a(tp);
        }
    }

    @Override
    public void setStepHeight(Entity entity, double height) {
        ((CraftEntity) entity).getHandle().P = (float) height;
    }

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

    @Override
    public double getWantedX(Entity entity) {
        ControllerMove controller = this.getMoveControl(entity);
        // Entities without a move controller, meaning anything not an EntityInsentient, report
        // their current location instead of a target.
        return controller == null ? entity.getLocation().getX() : controller.d();
    }

    @Override
    public double getWantedY(Entity entity) {
        ControllerMove controller = this.getMoveControl(entity);
        return controller == null ? entity.getLocation().getY() : controller.e();
    }

    @Override
    public double getWantedZ(Entity entity) {
        ControllerMove controller = this.getMoveControl(entity);
        return controller == null ? entity.getLocation().getZ() : controller.f();
    }

    @Override
    public boolean isDead(Entity entity) {
        return ((CraftEntity) entity).getHandle().dp();
    }

    @Override
    public WrapperArmorStand createBoneArmorStand(Location location, PartEntity partEntity, ConfigManager.AnimationMode mode) {
        // Only modes A and B produce a wrapper; any other mode returns null, as in the name-tag
        // and mount factories below.
        return switch (mode) {
            case A -> new PacketArmorStandA(location, partEntity);
            case B -> new PacketArmorStandB(location, partEntity);
            default -> null;
        };
    }

    @Override
    public WrapperArmorStand createVFXArmorStand(VFXEntity vfxEntity, ConfigManager.AnimationMode mode) {
        // The mode is ignored, and the B-style VFX wrapper is always returned.
        return new PacketVFXB(vfxEntity);
    }

    @Override
    public INameTag createNameTagArmorStand(Location location, PartEntity partEntity, ConfigManager.AnimationMode mode) {
        return switch (mode) {
            case A -> new PacketNameTagA(location, partEntity);
            case B -> new PacketNameTagB(location, partEntity);
            default -> null;
        };
    }

    @Override
    public IMount createMountArmorStand(Location location, PartEntity partEntity, ConfigManager.AnimationMode mode) {
        return switch (mode) {
            case A -> new PacketMountA(location, partEntity);
            case B -> new PacketMountB(location, partEntity);
            default -> null;
        };
    }

    @Override
    public IHitbox createSubHitbox(Location location, PartEntity partEntity, IHitboxActionListener actionListener, float width, float height, float eyeHeight) {
        BaseEntity entity = partEntity.getActiveModel().getModeledEntity().getEntity();
        // A hitbox is only created for living base entities; otherwise the caller gets null.
        if (entity.getBase() instanceof LivingEntity) {
            return new HitboxEntity(location, (LivingEntity) entity.getBase(), actionListener, width, height, eyeHeight);
        } else
            return null;
    }

    @Override
    public OrientedBoundingBox getOrientedBoundingBox(Entity entity) {
        AxisAlignedBB bb = ((CraftEntity) entity).getHandle().cw();
        // Only boxes of this package's OBB subclass carry an oriented box; a plain axis-aligned
        // box yields null.
        if (!(bb instanceof OBB))
            return null;
        return ((OBB) bb).getBukkit();
    }

    @Override
    public WrapperMoveController overrideMoveController(ModeledEntity modeledEntity) {
        // Both controller overrides return null unless the base is living and its handle is an
        // EntityInsentient, the type the controllers take.
        if (!modeledEntity.getEntity().isLivingEntity())
            return null;
        EntityLiving entity = ((CraftLivingEntity) modeledEntity.getEntity().getBase()).getHandle();
        if (entity instanceof EntityInsentient)
            return new MEMoveController((EntityInsentient) entity, modeledEntity);
        else
            return null;
    }

    @Override
    public WrapperLookController overrideLookController(ModeledEntity modeledEntity) {
        if (!modeledEntity.getEntity().isLivingEntity())
            return null;
        EntityLiving entity = ((CraftLivingEntity) modeledEntity.getEntity().getBase()).getHandle();
        if (entity instanceof EntityInsentient)
            return new MELookController((EntityInsentient) entity, modeledEntity);
        else
            return null;
    }

    @Override
    public WrapperRangeManager wrapRangeManager(ModeledEntity modeledEntity) {
        // The tracker is found by entity id in the world's tracker map; when none exists a
        // DefaultRangeManager stands in, so callers never get null here.
        PlayerChunkMap.EntityTracker tracker = ((CraftWorld) modeledEntity.getEntity().getLocation().getWorld()).getHandle().k()
                .a.J.get(modeledEntity.getEntity().getEntityId());
        if (tracker == null)
            return new DefaultRangeManager();

        else return new RangeManager(tracker);
    }

    @Override
    public WrapperRangeManager wrapRangeManager(World world, int entityId) {
        PlayerChunkMap.EntityTracker tracker = ((CraftWorld) world).getHandle().k()
                .a.J.get(entityId);
        if (tracker == null)
            return new DefaultRangeManager();

        else return new RangeManager(tracker);
    }

    protected PlayerChunkMap.EntityTracker getRangeManager(Entity entity) {
        // Unlike wrapRangeManager, this returns the raw tracker, or null when the entity id has no
        // entry, and callers must check for that.
        return ((CraftWorld) entity.getLocation().getWorld()).getHandle().k()
                .a.J.get(entity.getEntityId());
    }

    protected ControllerMove getMoveControl(Entity entity) {
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
        // Only EntityInsentient handles have a move controller, the ControllerMove returned by
        // A(); the getWanted methods rely on null for every other entity.
        if (!(nmsEntity instanceof EntityInsentient))
            return null;
        EntityInsentient mob = (EntityInsentient) nmsEntity;
        return mob.A();
    }
}
