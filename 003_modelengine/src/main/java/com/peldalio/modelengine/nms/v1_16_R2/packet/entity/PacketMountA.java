/*
 * Shows an invisible marker armor stand to nearby players purely through packets, so that entities
 * and players can appear to ride a modeled entity. The server-side stand is built once in the
 * constructor and only supplies an id, data watcher and attributes for the packets. The passenger
 * list and driver kept in buf are shared by spawn, setPosition and the add and remove methods, and
 * every mount packet is read from buf. Rider changes are broadcast to players in range, while
 * spawn and despawn target one player or, with null, everyone in range.
 */
package com.peldalio.modelengine.nms.v1_16_R2.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IMount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R2.EntityPose;
import net.minecraft.server.v1_16_R2.GenericAttributes;
import net.minecraft.server.v1_16_R2.NetworkManager;
import net.minecraft.server.v1_16_R2.Packet;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R2.PacketPlayOutMount;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R2.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R2.Vec3D;
import net.minecraft.server.v1_16_R2.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountA extends AbstractArmorStand implements IMount {

    private final ModeledEntity modeledEntity;
    /**
     * Server-side stand that this class never adds to the world; its state is only read into
     * outgoing packets.
     */
    private final WaterArmorStand ent;
    /**
     * Holds the riders and the current driver, and every mount packet this class sends is filled
     * from it.
     */
    private final MountBuf buf;

    public PacketMountA(Location location, PartEntity model) {
        super(model);
        this.modeledEntity = model.getActiveModel().getModeledEntity();

        World world = ((CraftWorld) location.getWorld()).getHandle();
        this.ent = new WaterArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.setInvisible(true);
        ent.setMarker(true);
        // Max health is copied before health because setHealth clamps to the stand's current
        // maximum, so a default cap would cut a larger value.
        ent.getAttributeInstance(GenericAttributes.MAX_HEALTH).setValue(modeledEntity.getEntity().getMaxHealth());
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        buf = new MountBuf(ent.getId());
    }

    @Override
    public void spawn(Player player) {
        // Order matters: the client must know the entity before metadata, attributes and the mount
        // packet refer to its id; the true flag sends every watcher entry.
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        // Built from the passenger list held in buf, so it lists every tracked rider.
        PacketPlayOutMount mount = new PacketPlayOutMount();
        try {
            mount.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null player falls through to a broadcast to everyone in range.
        sendPackets(player, sel, emd, ua, mount);
    }

    @Override
    public void setPosition(Location location) {
        // The stand's location is updated first because the teleport packet reads its coordinates
        // from ent.
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tp);
        // Riders are pinned to the mount server-side each call, since the client-only stand cannot
        // carry them.
        for (Entity passenger : buf.passengers) {
            // Only a non-player driver is skipped, because it rides the base entity and moves with
            // it; a player is always moved, even when it is the driver.
            if(passenger != buf.driver || passenger instanceof Player) {
                net.minecraft.server.v1_16_R2.Entity entity = ((CraftEntity) passenger).getHandle();
                entity.setPosition(location.getX(), location.getY(), location.getZ());
                entity.setMot(Vec3D.ORIGIN);
                // Zeroed motion and fall distance stop a pinned rider from drifting or building
                // fall damage between calls.
                entity.fallDistance = 0.0f;
            }
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
    }

    @Override
    public int getId() {
        return ent.getId();
    }

    /**
     * Broadcasts to each online player in range, skipping null or offline entries, and sends the
     * packets in the order given.
     */
    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl == null || !pl.isOnline())
                continue;

            NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
            for (Packet<?> packet : packets)
                nm.sendPacket(packet);
        }
    }

    /**
     * Sends to one player, or to everyone in range when the player is null.
     */
    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for (Packet<?> packet : packets)
            nm.sendPacket(packet);
    }

    @Override
    public void addPassenger(Entity entity, boolean isDriver) {
        // Added before the mount packet is built, so the new rider is included in it.
        buf.passengers.add(entity);
        // Non-player riders are forced into the standing pose; a non-player driver also rides the
        // base entity for real, while a player is attached to the stand's handle instead.
        if(!(entity instanceof Player)) {
            ((CraftEntity) entity).getHandle().setPose(EntityPose.STANDING);
            if(isDriver) {
                buf.driver = entity;
                ((org.bukkit.entity.Entity) modeledEntity.getEntity().getBase()).addPassenger(entity);
            }
        } else
            ((CraftEntity) entity).getHandle().a(ent, true);

        // Fill the mount packet with the passenger list held in the buffer
        PacketPlayOutMount mount = new PacketPlayOutMount();
        try {
            mount.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendPackets(mount);
    }

    @Override
    public void removePassenger(Entity entity, boolean isDriver) {
        if(!(entity instanceof Player)) {
            if(isDriver) {
                // The driver is cleared only if it is this same entity, yet the base entity still
                // drops it whenever isDriver is true.
                if(buf.driver == entity)
                    buf.driver = null;
                ((org.bukkit.entity.Entity) modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        } else
            ((CraftEntity) entity).getHandle().stopRiding();

        // Removed after the dismount steps and before the packet is built, so the broadcast list
        // no longer contains it.
        buf.passengers.remove(entity);
        // Fill the mount packet with the passenger list held in the buffer
        PacketPlayOutMount mount = new PacketPlayOutMount();
        try {
            mount.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendPackets(mount);
    }

    @Override
    public void updateHealth() {
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        // The false flag sends only the changed watcher entries, here the new health.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(emd);
    }

    @Override
    public List<Entity> getPassengers() {
        // Returns a copy, so callers cannot change the list held in buf.
        return new ArrayList<>(buf.passengers);
    }
}
