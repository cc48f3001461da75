/*
 * Version-specific bridge for the NMSUtils interface: each Bukkit entity, player or world is cast
 * to its CraftBukkit type to reach the server's internal handle, and that handle's fields and
 * methods do the work. A per-player MEChannelHandler map is filled by injectPlayer and emptied by
 * removePlayer, and the spawn and despawn methods that take a ModeledEntity or VFXEntity reach
 * only in-range players present in that map, recording each packet in the handler before sending
 * it. Entity tracker lookups go through the chunk provider's a.G map keyed by entity id, shared by
 * getRangeManager and both wrapRangeManager overloads. The remaining methods pick packet-based
 * wrappers by animation mode, build hitboxes and controllers, or read and write single handle
 * fields.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1;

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
import com.peldalio.modelengine.nms.v1_17_1_R1.controller.MELookController;
import com.peldalio.modelengine.nms.v1_17_1_R1.controller.MEMoveController;
import com.peldalio.modelengine.nms.v1_17_1_R1.hitbox.HitboxEntity;
import com.peldalio.modelengine.nms.v1_17_1_R1.hitbox.OBB;
import com.peldalio.modelengine.nms.v1_17_1_R1.packet.MEChannelHandler;
import com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity.PacketArmorStandA;
import com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity.PacketArmorStandB;
import com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity.PacketMountA;
import com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity.PacketMountB;
import com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity.PacketNameTagA;
import com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity.PacketNameTagB;
import com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity.RangeManager;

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

public class NMSUtil_v1_17_1_R1 implements NMSUtils {

    /**
     * Keyed by the Bukkit Player. injectPlayer adds entries on the calling thread, while
     * removePlayer removes them inside a task on the channel's event loop, so the map is written
     * from more than one thread. Any in-range player without an entry is skipped by the send
     * methods, so an uninjected player gets none of those packets.
     */
    private final Map<Player, MEChannelHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Nothing to prepare for this server version; the method exists only to satisfy the interface.
     */
    @Override
    public void init() {
    }

    @Override
    public void injectPlayer(Player player) {
        EntityPlayer ply = ((CraftPlayer) player).getHandle();
        MEChannelHandler cdh = new MEChannelHandler(ply);

        // The handler is stored before the pipeline search, so the entry exists even when no
        // NetworkManager is found and nothing is inserted.
        handlers.put(player, cdh);

        // Insert the handler right before the NetworkManager in the player's pipeline
        ChannelPipeline pipeline = ply.b.a().k.pipeline();
        // Netty returns pipeline names in pipeline order, so the first NetworkManager found is
        // used and the break keeps the insertion to one. The fixed name must stay in step with
        // removePlayer, and Netty rejects a second handler added under the same name.
        for (String name : pipeline.toMap().keySet())
            if (pipeline.get(name) instanceof NetworkManager) {
                pipeline.addBefore(name, "model_engine_packet_handler", cdh);
                break;
            }
    }

    @Override
    public void removePlayer(Player player) {
        Channel channel = ((CraftPlayer) player).getHandle().b.a().k;
        // The removal runs as a task on the channel's own event loop, not in the caller's thread.
        // The returned future is not awaited, so the map entry and pipeline handler may still
        // exist when this method returns.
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
            // The new box is centred on the entity's x and z, with width x on both horizontal axes
            // and height y measured up from the feet. Example: entity at (10, 64, 10) with x = 2
            // and y = 3 gives corners (9, 64, 9) and (11, 67, 11).
            ent.a(new AxisAlignedBB(ent.locX() - x / 2F, ent.locY(), ent.locZ() - x / 2F, ent.locX() + x / 2F, ent.locY() + y, ent.locZ() + x / 2F));
            // Writes height into field aX and a new EntitySize into aW by reflection; the box set
            // just above is not undone if either write fails.
            FieldUtils.getField(net.minecraft.world.entity.Entity.class, "aX").setFloat(ent, height);
            FieldUtils.getField(net.minecraft.world.entity.Entity.class, "aW").set(ent, new EntitySize(x, y, false));

        } catch (IllegalAccessException e) {
            // Only IllegalAccessException is caught, and it is printed, not rethrown, so the
            // caller cannot tell that the size change was partial.
            e.printStackTrace();
        }
    }

    @Override
    public void sendSpawnPacket(ModeledEntity entity) {
        // Models whose base is not a BukkitEntity get no packet at all.
        if (!(entity.getEntity() instanceof BukkitEntity))
            return;

        // A single packet is built and the same instance is queued and sent to every recipient;
        // living entities use the living-spawn packet type.
        Packet<PacketListenerPlayOut> packet;
        if (entity.getEntity().isLivingEntity())
            packet = new PacketPlayOutSpawnEntityLiving(((CraftLivingEntity) entity.getEntity().getBase()).getHandle());
        else
            packet = new PacketPlayOutSpawnEntity(((CraftEntity) entity.getEntity().getBase()).getHandle());

        for (Player player : entity.getPlayerInRange()) {
            if (player == null)
                continue;

            // The entity's own player, if it is one, is left out so it does not receive a spawn
            // packet for itself.
            if (entity.getEntity().getBase() == player)
                continue;

            MEChannelHandler handler = handlers.get(player);
            if (handler == null)
                continue;
            // The packet goes into the handler's packet collection first, then out through the
            // player's connection field b.
            handler.packet.add(packet);
            ((CraftPlayer) player).getHandle().b.sendPacket(packet);
        }
    }

    @Override
    public void sendSpawnPacket(Entity entity) {
        // Goes through the entity's tracker entry, not the handler map. An untracked entity has
        // none, and nothing is sent.
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if (tracker == null)
            return;
        tracker.broadcast(
                ((CraftEntity) entity).getHandle().getPacket()
        );
    }

    @Override
    public void sendDespawnPacket(ModeledEntity entity) {
        if (!(entity.getEntity() instanceof BukkitEntity))
            return;

        // The destroy packet carries only the entity id, so one instance serves every recipient.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntity().getEntityId());

        for (Player player : entity.getPlayerInRange()) {
            if (player == null)
                continue;

            if (entity.getEntity().getBase() == player)
                continue;

            MEChannelHandler handler = handlers.get(player);
            if (handler == null)
                continue;
            handler.packet.add(packet);
            ((CraftPlayer) player).getHandle().b.sendPacket(packet);
        }
    }

    @Override
    public void sendDespawnPacket(VFXEntity entity) {
        if (!(entity.getEntity() instanceof BukkitEntity))
            return;

        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntity().getEntityId());

        for (Player player : entity.getPlayerInRange()) {
            if (player == null)
                continue;

            if (entity.getEntity().getBase() == player)
                continue;

            MEChannelHandler handler = handlers.get(player);
            if (handler == null)
                continue;
            handler.packet.add(packet);
            ((CraftPlayer) player).getHandle().b.sendPacket(packet);
        }
    }

    @Override
    public void sendDespawnPacket(Entity entity) {
        // Only the entity's tracker is used; the handler map plays no part here, and an untracked
        // entity is silently ignored.
        PlayerChunkMap.EntityTracker tracker = getRangeManager(entity);
        if (tracker == null)
            return;
        // All the work is the tracker's own a() call.
        tracker.a();
    }

    @Override
    public void sendPlayerSpawnPacket(ModeledEntity entity) {
        // Only models backed by a BukkitPlayer are handled; for other entities this returns at
        // once.
        if (!(entity.getEntity() instanceof BukkitPlayer))
            return;

        EntityPlayer nmsPlayer = ((CraftPlayer) entity.getEntity().getBase()).getHandle();
        PacketPlayOutNamedEntitySpawn spawn = new PacketPlayOutNamedEntitySpawn(nmsPlayer);

        // The metadata packet is built with the boolean argument set to true over the player's
        // data watcher.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(nmsPlayer.getId(), nmsPlayer.getDataWatcher(), true);

        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(nmsPlayer.getId(), nmsPlayer.getAttributeMap().b());

        List<Pair<EnumItemSlot, ItemStack>> equip = new ArrayList<>();
        // One pair is built for every EnumItemSlot value, so empty slots are sent as well.
        for (EnumItemSlot slot : EnumItemSlot.values())
            equip.add(new Pair<>(slot, nmsPlayer.getEquipment(slot)));

        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(nmsPlayer.getId(), equip);

        // Yaw in degrees is scaled to 256 steps per turn: 90 gives 64, and 270 gives 192, which
        // the byte cast stores as -64 with the same bit pattern.
        PacketPlayOutEntityHeadRotation rotation = new PacketPlayOutEntityHeadRotation(nmsPlayer, (byte) (nmsPlayer.getBukkitYaw() * 256.0F / 360.0F));

        for (Player player : entity.getPlayerInRange()) {
            if (player == null)
                continue;

            if (entity.getEntity().getBase() == player)
                continue;

            MEChannelHandler handler = handlers.get(player);
            if (handler == null)
                continue;
            // Only the spawn packet is recorded in the handler; the metadata, attribute, equipment
            // and head-rotation packets follow it on the connection in that order without being
            // recorded.
            handler.packet.add(spawn);
            ((CraftPlayer) player).getHandle().b.sendPacket(spawn);
            ((CraftPlayer) player).getHandle().b.sendPacket(emd);
            ((CraftPlayer) player).getHandle().b.sendPacket(ua);
            ((CraftPlayer) player).getHandle().b.sendPacket(eeq);
            ((CraftPlayer) player).getHandle().b.sendPacket(rotation);
        }
    }

    @Override
    public void sendPlayerDespawnPacket(ModeledEntity entity) {
        // Reuses the generic destroy path, so the packet goes out only if the model's entity
        // passes that method's BukkitEntity check.
        this.sendDespawnPacket(entity);
    }

    @Override
    public void playerAttackEntity(Player player, Entity entity) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();
        // Runs the server-side attack of the player's handle against the target's handle.
        entityPlayer.attack(ent);
    }

    @Override
    public void playerInteractEntity(Player player, Entity entity, EquipmentSlot slot) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();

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

        // Two use-entity packets are built with the player's current sneaking state, the second
        // also carrying a zero position vector.
        PacketPlayInUseEntity click1 = PacketPlayInUseEntity.a(ent, player.isSneaking(), hand);
        PacketPlayInUseEntity click2 = PacketPlayInUseEntity.a(ent, player.isSneaking(), hand, new Vec3D(0D, 0D, 0D));

        // Both packets are handed to the player's own connection through a, first the one without
        // a position and then the one with it.
        entityPlayer.b.a(click1);
        entityPlayer.b.a(click2);
    }

    @Override
    public void playerSwingArm(Player player, EquipmentSlot slot) {
        // Slots other than HAND and OFF_HAND do nothing.
        switch (slot) {
            case HAND -> ((CraftPlayer) player).getHandle().swingHand(EnumHand.a);
            case OFF_HAND -> ((CraftPlayer) player).getHandle().swingHand(EnumHand.b);
        }
    }

    @Override
    public void setEntityPosition(Entity entity, double x, double y, double z, double yaw, double pitch) {
        net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();
        // Yaw and pitch are narrowed from double to float before being set on the handle.
        ent.setLocation(x, y, z, (float) yaw, (float) pitch);
    }

    @Override
    public void setInvisible(Entity entity, boolean invisible) {
        net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();
        ent.setInvisible(invisible);
    }

    @Override
    public void forceTeleport(ModeledEntity model, Entity entity) {
        net.minecraft.world.entity.Entity ent = ((CraftEntity) entity).getHandle();
        // The teleport packet is built from the handle's current state, so setEntityPosition must
        // run first for the new position to be sent.
        PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(ent);

        // Unlike the spawn and despawn methods, this skips no null, self or handler-less players
        // and records nothing in any handler.
        for (Player player : model.getPlayerInRange())
            ((CraftPlayer) player).getHandle().b.sendPacket(tpA);
    }

    /**
     * The height is narrowed to float and written to handle field O_2.
     */
    @Override
    public void setStepHeight(Entity entity, double height) {
        ((CraftEntity) entity).getHandle().O_2 = (float) height;
    }

    @Override
    public double getLastX(Entity entity) {
        // Returns handle field L as stored; getLastY and getLastZ read M and N the same way.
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

    @Override
    public double getWantedX(Entity entity) {
        // Falls back to the entity's current Bukkit location when the handle has no move
        // controller, as getMoveControl returns null for entities that are not EntityInsentient.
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
        // Reports the handle's isRemoved state.
        return ((CraftEntity) entity).getHandle().isRemoved();
    }

    @Override
    public WrapperArmorStand createBoneArmorStand(Location location, PartEntity model, ConfigManager.AnimationMode mode) {
        // Only modes A and B produce a wrapper; any other mode returns null, which callers must
        // handle.
        return switch (mode) {
            case A -> new PacketArmorStandA(location, model);
            case B -> new PacketArmorStandB(location, model);
            default -> null;
        };
    }

    @Override
    public WrapperArmorStand createVFXArmorStand(VFXEntity entity, ConfigManager.AnimationMode mode) {
        // Returns null for every entity and mode.
        return null;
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
        // The base entity is reached through the part's active model and its modeled entity.
        BaseEntity<?> base = model.getActiveModel().getModeledEntity().getEntity();
        // A hitbox is built only when that base is a Bukkit LivingEntity; otherwise the result is
        // null.
        if (base.getBase() instanceof LivingEntity)
            return new HitboxEntity(location, (LivingEntity) base.getBase(), listener, width, height, depth);
        else return null;
    }

    @Override
    public OrientedBoundingBox getOrientedBoundingBox(Entity entity) {
        AxisAlignedBB aabb = ((CraftEntity) entity).getHandle().getBoundingBox();
        // Only boxes that are OBB instances carry an oriented box; a plain axis-aligned box gives
        // null.
        if (!(aabb instanceof OBB))
            return null;

        return ((OBB) aabb).getBukkit();
    }

    @Override
    public WrapperMoveController overrideMoveController(ModeledEntity model) {
        // A replacement controller is made only for living entities whose handle is an
        // EntityInsentient; all other cases return null.
        if (!model.getEntity().isLivingEntity())
            return null;
        EntityLiving living = ((CraftLivingEntity) model.getEntity().getBase()).getHandle();

        if (living instanceof EntityInsentient)
            return new MEMoveController((EntityInsentient) living, model);
        else return null;
    }

    @Override
    public WrapperLookController overrideLookController(ModeledEntity model) {
        // Same checks as overrideMoveController, yielding a look controller instead.
        if (!model.getEntity().isLivingEntity())
            return null;
        EntityLiving living = ((CraftLivingEntity) model.getEntity().getBase()).getHandle();

        if (living instanceof EntityInsentient)
            return new MELookController((EntityInsentient) living, model);
        else return null;
    }

    @Override
    public WrapperRangeManager wrapRangeManager(ModeledEntity model) {
        // The world comes from the model entity's current location, and the tracker is fetched by
        // entity id from the chunk provider's a.G map.
        WorldServer level = ((CraftWorld) model.getEntity().getLocation().getWorld()).getHandle();
        PlayerChunkMap.EntityTracker trackedEntity = ((ChunkProviderServer) level.getChunkProvider()).a.G.get(model.getEntity().getEntityId());
        // An untracked entity gets a DefaultRangeManager, not null, so callers always receive a
        // usable wrapper.
        if (trackedEntity == null)
            return new DefaultRangeManager();
        return new RangeManager(trackedEntity);
    }

    /**
     * Same lookup and fallback as the ModeledEntity overload, but for an explicit world and entity
     * id.
     */
    @Override
    public WrapperRangeManager wrapRangeManager(World world, int entId) {
        WorldServer level = ((CraftWorld) world).getHandle();
        PlayerChunkMap.EntityTracker trackedEntity = ((ChunkProviderServer) level.getChunkProvider()).a.G.get(entId);
        if (trackedEntity == null)
            return new DefaultRangeManager();
        return new RangeManager(trackedEntity);
    }

    /**
     * Returns null when the entity has no tracker entry; sendSpawnPacket and sendDespawnPacket for
     * plain entities rely on that null to skip sending.
     */
    protected PlayerChunkMap.EntityTracker getRangeManager(Entity entity) {
        WorldServer level = ((CraftWorld) entity.getLocation().getWorld()).getHandle();
        return ((ChunkProviderServer) level.getChunkProvider()).a.G.get(entity.getEntityId());
    }

    /**
     * Returns null for any handle that is not an EntityInsentient, which drives the location
     * fallback in the getWanted methods.
     */
    protected ControllerMove getMoveControl(Entity entity) {
        net.minecraft.world.entity.Entity en = ((CraftEntity) entity).getHandle();
        if (!(en instanceof EntityInsentient))
            return null;

        EntityInsentient mob = (EntityInsentient) en;

        return mob.getControllerMove();
    }
}
