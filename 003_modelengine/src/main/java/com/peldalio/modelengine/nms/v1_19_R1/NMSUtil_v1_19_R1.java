/*
 * Bridges the plugin's NMSUtils interface to server internals by casting Bukkit objects to their
 * CraftBukkit handles and calling into them directly. injectPlayer puts one MEChannelHandler into
 * each player's Netty pipeline and records it in a concurrent map. The packet-sending methods skip
 * players missing from that map, and the spawn and destroy methods add their packets to the
 * handler's packet field before sending them. Other methods look up the world's entity trackers by
 * entity id, read or write entity fields, and build packet-based armor stands, hitboxes and
 * controllers chosen by animation mode. removePlayer undoes the injection on the channel's event
 * loop.
 */
package com.peldalio.modelengine.nms.v1_19_R1;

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
import com.peldalio.modelengine.nms.v1_19_R1.controller.MELookController;
import com.peldalio.modelengine.nms.v1_19_R1.controller.MEMoveController;
import com.peldalio.modelengine.nms.v1_19_R1.hitbox.HitboxEntity;
import com.peldalio.modelengine.nms.v1_19_R1.hitbox.OBB;
import com.peldalio.modelengine.nms.v1_19_R1.packet.MEChannelHandler;
import com.peldalio.modelengine.nms.v1_19_R1.packet.entity.PacketArmorStandA;
import com.peldalio.modelengine.nms.v1_19_R1.packet.entity.PacketArmorStandB;
import com.peldalio.modelengine.nms.v1_19_R1.packet.entity.PacketMountA;
import com.peldalio.modelengine.nms.v1_19_R1.packet.entity.PacketMountB;
import com.peldalio.modelengine.nms.v1_19_R1.packet.entity.PacketNameTagA;
import com.peldalio.modelengine.nms.v1_19_R1.packet.entity.PacketNameTagB;
import com.peldalio.modelengine.nms.v1_19_R1.packet.entity.PacketVFXB;
import com.peldalio.modelengine.nms.v1_19_R1.packet.entity.RangeManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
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
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class NMSUtil_v1_19_R1 implements NMSUtils {

    /**
     * Keyed by Bukkit player and filled by injectPlayer. Entries are removed inside a task on the
     * channel's event loop while the send methods read from the calling thread, hence the
     * concurrent map.
     */
    private final Map<Player, MEChannelHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Needs no setup: all per-player state is created lazily in injectPlayer.
     */
    @Override
    public void init() {

    }

    @Override
    public void injectPlayer(Player player) {

        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // The handler is bound to the server-side player object, so a player who is injected again
        // gets a fresh handler that replaces the old map entry.
        MEChannelHandler handler = new MEChannelHandler(nmsPlayer);
        handlers.put(player, handler);

        // Insert the handler right before the vanilla network manager
        ChannelPipeline pipeline = nmsPlayer.b.a().m.pipeline();
        // Walks the pipeline's entries in order and stops at the first NetworkManager. If none is
        // found, the handler stays in the map but is never added to the pipeline.
        for (String s : pipeline.toMap().keySet()) {

            if (pipeline.get(s) instanceof NetworkManager) {
                // The fixed name is what removePlayer uses to find and remove the handler again.
                pipeline.addBefore(s, "model_engine_packet_handler", handler);
                break;
            }
        }
    }

    @Override
    public void removePlayer(Player player) {
        final Channel ch = ((CraftPlayer) player).getHandle().b.a().m;
        // The map removal and the pipeline change both run as one task on the channel's own event
        // loop, so they happen after any work already queued for that channel rather than racing
        // it from the caller's thread.
        ch.eventLoop().submit(() -> {
            handlers.remove(player);
            ch.pipeline().remove("model_engine_packet_handler");
            return null;
        });
    }

    @Override
    public void setEntitySize(Entity entity, float width, float height, float eyeHeight) {
        // Writes the size fields by reflection. If access fails, the trace is printed and the
        // method returns normally. A failure on the second field leaves the new eye height set
        // with the old size.
        try {
            net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) entity).getHandle();
            FieldUtils.getField(net.minecraft.world.entity.Entity.class, "ba").setFloat(nmsEntity, eyeHeight);
            // The third EntitySize argument is fixed to false for every resize done here.
            FieldUtils.getField(net.minecraft.world.entity.Entity.class, "aZ").set(nmsEntity, new EntitySize(width, height, false));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendSpawnPacket(ModeledEntity modeledEntity) {

        // Only bases wrapped as BukkitEntity get a packet; any other base returns without sending
        // anything.
        if (!(modeledEntity.getEntity() instanceof BukkitEntity))
            return;

        PacketPlayOutSpawnEntity packet;
        // Living bases are cast through CraftLivingEntity and others through CraftEntity. Either
        // way one packet is built and shared by every viewer.
        if (modeledEntity.getEntity().isLivingEntity())
            packet = new PacketPlayOutSpawnEntity(((CraftLivingEntity) modeledEntity.getEntity().getBase()).getHandle());
        else
            packet = new PacketPlayOutSpawnEntity(((CraftEntity) modeledEntity.getEntity().getBase()).getHandle());
        for (Player player : modeledEntity.getPlayerInRange()) {
            // Null entries are skipped, and so is the base entity itself when it is one of the
            // players in range, so a player is never sent its own spawn.
            if (player != null && modeledEntity.getEntity().getBase() != player) {
                MEChannelHandler handler = handlers.get(player);
                // Players with no registered handler, such as any not passed to injectPlayer, get
                // nothing.
                if (handler == null)
                    continue;
                // The packet goes into the handler's packet field first and is then passed to the
                // player's connection.
                handler.packet.add(packet);
                ((CraftPlayer) player).getHandle().b.a(packet);
            }
        }


    }

    @Override
    public void sendSpawnPacket(Entity entity) {
        // May be null when the world holds no tracker for this entity id; in that case nothing is
        // sent.
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if (tracker != null)
            tracker.a(((CraftEntity) entity).getHandle().S());
    }

    @Override
    public void sendDespawnPacket(ModeledEntity modeledEntity) {

        if (!(modeledEntity.getEntity() instanceof BukkitEntity))
            return;

        // A destroy packet that carries just this one entity id.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(new int[]{modeledEntity.getEntity().getEntityId()});
        for (Player player : modeledEntity.getPlayerInRange()) {
            if (player != null && modeledEntity.getEntity().getBase() != player) {
                MEChannelHandler handler = handlers.get(player);
                if (handler == null)
                    continue;
                handler.packet.add(packet);
                ((CraftPlayer) player).getHandle().b.a(packet);
            }
        }
    }

    /**
     * The same filtering and sending as the ModeledEntity overload, for a VFX entity.
     */
    @Override
    public void sendDespawnPacket(VFXEntity modeledEntity) {

        if (!(modeledEntity.getEntity() instanceof BukkitEntity))
            return;

        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(new int[]{modeledEntity.getEntity().getEntityId()});
        for (Player player : modeledEntity.getPlayerInRange()) {
            if (player != null && modeledEntity.getEntity().getBase() != player) {
                MEChannelHandler handler = handlers.get(player);
                if (handler == null)
                    continue;
                handler.packet.add(packet);
                ((CraftPlayer) player).getHandle().b.a(packet);
            }
        }
    }

    @Override
    public void sendDespawnPacket(Entity entity) {
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        // Does nothing when no tracker exists for the entity.
        if (tracker != null)
            tracker.a();
    }

    @Override
    public void sendPlayerSpawnPacket(ModeledEntity modeledEntity) {

        // Only runs for bases wrapped as BukkitPlayer; other bases return at once.
        if (!(modeledEntity.getEntity() instanceof BukkitPlayer))
            return;

        EntityPlayer nmsPlayer = ((CraftPlayer) modeledEntity.getEntity().getBase()).getHandle();

        // Five packets are built once and sent to each viewer with the spawn first. Only the spawn
        // is added to the handler's packet field.
        PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(nmsPlayer);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(nmsPlayer.ae(), nmsPlayer.ai(), true);
        PacketPlayOutUpdateAttributes attribute = new PacketPlayOutUpdateAttributes(nmsPlayer.ae(), nmsPlayer.ey().b());

        List<Pair<EnumItemSlot, ItemStack>> equipments = new ArrayList<>();
        // Adds one pair per EnumItemSlot value, so the equipment packet lists every slot.
        for (EnumItemSlot slot : EnumItemSlot.values())
            equipments.add(new Pair<>(slot, nmsPlayer.c(slot)));

        PacketPlayOutEntityEquipment equipment = new PacketPlayOutEntityEquipment(nmsPlayer.ae(), equipments);
        // Converts yaw in degrees to a byte of 256 steps per turn. For example, 90 degrees gives
        // 64, and 180 gives 128, which wraps to -128 when cast to byte.
        PacketPlayOutEntityHeadRotation rotation = new PacketPlayOutEntityHeadRotation(nmsPlayer, (byte) (nmsPlayer.getBukkitYaw() * 256.0F / 360.0F));

        for (Player player : modeledEntity.getPlayerInRange()) {
            if (player != null && modeledEntity.getEntity().getBase() != player) {
                MEChannelHandler handler = handlers.get(player);
                if (handler == null)
                    continue;
                handler.packet.add(spawn);
                ((CraftPlayer) player).getHandle().b.a(spawn);
                ((CraftPlayer) player).getHandle().b.a(metadata);
                ((CraftPlayer) player).getHandle().b.a(attribute);
                ((CraftPlayer) player).getHandle().b.a(equipment);
                ((CraftPlayer) player).getHandle().b.a(rotation);
            }
        }
    }

    @Override
    public void sendPlayerDespawnPacket(ModeledEntity modeledEntity) {
        // Reuses the ModeledEntity destroy path unchanged, including its BukkitEntity check.
        sendDespawnPacket(modeledEntity);
    }

    @Override
    public void playerAttackEntity(Player player, Entity entity) {
        ((CraftPlayer) player).getHandle().d(((CraftEntity) entity).getHandle());
    }

    @Override
    public void playerInteractEntity(Player player, Entity entity, EquipmentSlot equipmentSlot) {

        EntityPlayer p = ((CraftPlayer) player).getHandle();
        net.minecraft.world.entity.Entity e = ((CraftEntity) entity).getHandle();

        // Only the two hand slots map to an EnumHand. Armor slots yield null, and the method then
        // returns without sending.
        net.minecraft.world.EnumHand hand = switch (equipmentSlot) {
            case HAND -> net.minecraft.world.EnumHand.a;
            case OFF_HAND -> net.minecraft.world.EnumHand.b;
            default -> {
                yield null;
            }
        };
        if (hand == null)
            return;

        // Both packets use the player's current sneaking state. The second adds a zero vector, and
        // both are passed in this order to the player's connection.
        PacketPlayInUseEntity p1 = PacketPlayInUseEntity.a(e, player.isSneaking(), hand);
        PacketPlayInUseEntity p2 = PacketPlayInUseEntity.a(e, player.isSneaking(), hand, new Vec3D(0.0, 0.0, 0.0));

        p.b.a(p1);
        p.b.a(p2);
    }

    @Override
    public void playerSwingArm(Player player, EquipmentSlot equipmentSlot) {
        // Slots other than HAND and OFF_HAND match no case, and the call does nothing.
        switch (equipmentSlot) {
            case HAND -> ((CraftPlayer) player).getHandle().a(net.minecraft.world.EnumHand.a);
            case OFF_HAND -> ((CraftPlayer) player).getHandle().a(net.minecraft.world.EnumHand.b);
        }
    }

    /**
     * Yaw and pitch are narrowed to float before being passed to the handle.
     */
    @Override
    public void setEntityPosition(Entity entity, double x, double y, double z, double yaw, double pitch) {
        ((CraftEntity) entity).getHandle().a(x, y, z, (float) yaw, (float) pitch);
    }

    @Override
    public void setInvisible(Entity entity, boolean invisible) {
        ((CraftEntity) entity).getHandle().j(invisible);
    }

    /**
     * The teleport packet describes targetEntity but goes to the viewers of modeledEntity. Unlike
     * the spawn methods, it does not skip the base player or players without a handler.
     */
    @Override
    public void forceTeleport(ModeledEntity modeledEntity, Entity targetEntity) {
        net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity) targetEntity).getHandle();
        PacketPlayOutEntityTeleport packet = new PacketPlayOutEntityTeleport(nmsEntity);
        for (Player player : modeledEntity.getPlayerInRange())
            ((CraftPlayer) player).getHandle().b.a(packet);
    }

    /**
     * The double is narrowed to float when stored.
     */
    @Override
    public void setStepHeight(Entity entity, double stepHeight) {
        ((CraftEntity) entity).getHandle().P = (float) stepHeight;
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

    /**
     * Falls back to the entity's current location when it has no move controller, so for a non-mob
     * entity at x = 10.5 this returns 10.5.
     */
    @Override
    public double getWantedX(Entity entity) {
        ControllerMove moveControl = getMoveControl(entity);
        return moveControl == null ? entity.getLocation().getX() : moveControl.d();
    }

    @Override
    public double getWantedY(Entity entity) {
        ControllerMove moveControl = getMoveControl(entity);
        // Same fallback as getWantedX, using Y.
        return moveControl == null ? entity.getLocation().getY() : moveControl.e();
    }

    @Override
    public double getWantedZ(Entity entity) {
        ControllerMove moveControl = getMoveControl(entity);
        // Same fallback as getWantedX, using Z.
        return moveControl == null ? entity.getLocation().getZ() : moveControl.f();
    }

    @Override
    public boolean isDead(Entity entity) {
        return ((CraftEntity) entity).getHandle().du();
    }

    /**
     * Animation mode A and mode B each pick their own packet class. Any other mode returns null,
     * so callers must handle null.
     */
    @Override
    public WrapperArmorStand createBoneArmorStand(Location location, PartEntity parent, ConfigManager.AnimationMode mode) {
        return switch (mode) {
            case A -> new PacketArmorStandA(location, parent);
            case B -> new PacketArmorStandB(location, parent);
            default -> null;
        };
    }

    /**
     * Ignores the mode and always builds the B-style VFX stand.
     */
    @Override
    public WrapperArmorStand createVFXArmorStand(VFXEntity vfxEntity, ConfigManager.AnimationMode mode) {
        return new PacketVFXB(vfxEntity);
    }

    /**
     * Mode A and mode B pick the name tag class; any other mode gives null.
     */
    @Override
    public INameTag createNameTagArmorStand(Location location, PartEntity parent, ConfigManager.AnimationMode mode) {
        return switch (mode) {
            case A -> new PacketNameTagA(location, parent);
            case B -> new PacketNameTagB(location, parent);
            default -> null;
        };
    }

    /**
     * Mode A and mode B pick the mount class; any other mode gives null.
     */
    @Override
    public IMount createMountArmorStand(Location location, PartEntity parent, ConfigManager.AnimationMode mode) {
        return switch (mode) {
            case A -> new PacketMountA(location, parent);
            case B -> new PacketMountB(location, parent);
            default -> null;
        };
    }

    @Override
    public IHitbox createSubHitbox(Location start, PartEntity parent, IHitboxActionListener actionListener, float width, float height, float eyeHeight) {
        // The hitbox is tied to the base entity of the modeled entity that owns the part's active
        // model, not to the part.
        BaseEntity entity = parent.getActiveModel().getModeledEntity().getEntity();
        // Only a living base can own a sub-hitbox; for any other base this returns null.
        if (entity.getBase() instanceof LivingEntity)
            return new HitboxEntity(start, (LivingEntity) entity.getBase(), actionListener, width, height, eyeHeight);
        return null;
    }

    @Override
    public OrientedBoundingBox getOrientedBoundingBox(Entity entity) {
        // Returns a box only when the entity's handle holds an OBB instance, and null for an
        // ordinary axis-aligned box.
        AxisAlignedBB bb = ((CraftEntity) entity).getHandle().cz();
        if (!(bb instanceof OBB))
            return null;
        return ((OBB) bb).getBukkit();
    }

    @Override
    public WrapperMoveController overrideMoveController(ModeledEntity modeledEntity) {
        // A controller is only created for living bases whose handle is an EntityInsentient; in
        // every other case the result is null.
        if (modeledEntity.getEntity().isLivingEntity()) {
            EntityLiving living = ((CraftLivingEntity) modeledEntity.getEntity().getBase()).getHandle();
            if (living instanceof EntityInsentient)
                return new MEMoveController((EntityInsentient) living, modeledEntity);
        }
        return null;
    }

    @Override
    public WrapperLookController overrideLookController(ModeledEntity modeledEntity) {
        // Same checks as overrideMoveController, producing a look controller instead.
        if (modeledEntity.getEntity().isLivingEntity()) {
            EntityLiving living = ((CraftLivingEntity) modeledEntity.getEntity().getBase()).getHandle();
            if (living instanceof EntityInsentient)
                return new MELookController((EntityInsentient) living, modeledEntity);
        }
        return null;
    }

    @Override
    public WrapperRangeManager wrapRangeManager(ModeledEntity modeledEntity) {
        // Looks up the tracker by entity id in the world of the entity's current location. A
        // missing tracker yields a DefaultRangeManager, so this method never returns null.
        PlayerChunkMap.EntityTracker tracker = ((PlayerChunkMap.EntityTracker) ((CraftWorld) modeledEntity.getEntity().getLocation().getWorld()).getHandle().k().a.K.get(modeledEntity.getEntity().getEntityId()));
        if (tracker == null)
            return new DefaultRangeManager();
        else
            return new RangeManager(tracker);
    }

    @Override
    public WrapperRangeManager wrapRangeManager(World world, int id) {
        // Same lookup and DefaultRangeManager fallback, taking the world and id directly for
        // entities that have no Bukkit object.
        PlayerChunkMap.EntityTracker tracker = ((PlayerChunkMap.EntityTracker) ((CraftWorld) world).getHandle().k().a.K.get(id));
        if (tracker == null)
            return new DefaultRangeManager();
        else
            return new RangeManager(tracker);
    }

    /**
     * Returns the raw tracker for the entity's id, or null when the world has none.
     * sendSpawnPacket and sendDespawnPacket check for null before use.
     */
    protected PlayerChunkMap.EntityTracker getRangeManager(Entity entity) {
        return ((PlayerChunkMap.EntityTracker) ((CraftWorld) entity.getLocation().getWorld()).getHandle().k().a.K.get(entity.getEntityId()));
    }

    /**
     * Returns null for any entity whose handle is not an EntityInsentient. The getWanted methods
     * rely on this to fall back to the current location.
     */
    protected ControllerMove getMoveControl(Entity entity) {
        net.minecraft.world.entity.Entity nms = ((CraftEntity) entity).getHandle();
        if (!(nms instanceof EntityInsentient))
            return null;
        return ((EntityInsentient) nms).A();
    }
}
