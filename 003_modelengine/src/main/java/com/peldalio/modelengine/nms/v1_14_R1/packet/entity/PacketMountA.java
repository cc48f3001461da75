/*
 * Shows a modeled entity's seat as an invisible marker armor stand that exists only through
 * packets sent to nearby players. The constructor builds the stand and a MountBuf keyed to its id.
 * spawn sends the stand with its metadata, attributes and a mount packet. addPassenger,
 * removePassenger and setPosition keep buf's passenger list and driver in step with the server and
 * with clients. Every mount packet is read from buf, so buf must be changed before that packet is
 * built.
 */
package com.peldalio.modelengine.nms.v1_14_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IMount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_14_R1.GenericAttributes;
import net.minecraft.server.v1_14_R1.NetworkManager;
import net.minecraft.server.v1_14_R1.Packet;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_14_R1.PacketPlayOutMount;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_14_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_14_R1.Vec3D;
import net.minecraft.server.v1_14_R1.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountA extends AbstractArmorStand implements IMount {
    private final ModeledEntity modeledEntity;
    private final WaterArmorStand ent;
    /**
     * Holds the stand's passenger list and driver; each PacketPlayOutMount here is filled from it
     * through a(buf).
     */
    private final MountBuf buf;

    public PacketMountA(Location location, PartEntity model) {
        super(model);

        modeledEntity = model.getActiveModel().getModeledEntity();

        World world = ((CraftWorld) location.getWorld()).getHandle();
        ent = new WaterArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.yaw = location.getYaw();
        ent.setInvisible(true);
        ent.setMarker(true);
        // Max health is set before health because setHealth clamps to the max: with a modeled max
        // of 40 and health 30, setting health first would cut 30 down to the stand's old max.
        ent.getAttributeInstance(GenericAttributes.MAX_HEALTH).setValue(modeledEntity.getEntity().getMaxHealth());
        ent.setHealth((float) modeledEntity.getEntity().getHealth());

        buf = new MountBuf(ent.getId());
    }

    @Override
    public void spawn(Player player) {
        // The order is spawn, metadata, attributes, then mount, because the mount packet names the
        // stand's id and the client must know the stand first; a null player sends to everyone in
        // range.
        PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes attribute = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());
        PacketPlayOutMount mount = new PacketPlayOutMount();
        // Fills the packet's fields from buf; an IOException is only printed.
        try { mount.a(buf); } catch (IOException e) { e.printStackTrace(); }
        sendPackets(player, packet, metadata, attribute, mount);
    }

    @Override
    public void setPosition(Location location) {
        ent.setLocation(location.getX(), location.getY() , location.getZ(), location.getYaw(), location.getPitch());
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tp);

        // Puts each passenger on the new spot and clears its motion and fall distance, so it
        // neither drifts nor builds up a fall. A non-player driver is skipped because addPassenger
        // made it ride the modeled entity's base, which moves it.
        for (Entity passenger : buf.passengers) {
            if (passenger == buf.driver && !(passenger instanceof Player)) continue;
            net.minecraft.server.v1_14_R1.Entity e = ((CraftEntity) passenger).getHandle();
            e.setPosition(location.getX(), location.getY(), location.getZ());
            e.setMot(Vec3D.a);
            e.fallDistance = 0.0f;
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
     * Sends the packets in order to each online player the modeled entity reports in range,
     * skipping null entries.
     */
    private void sendPackets(Packet<?>... packets) {
        for (Player player : modeledEntity.getPlayerInRange()) {
            if (player == null || !player.isOnline()) continue;

            NetworkManager connection = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
            for (Packet<?> packet : packets) connection.sendPacket(packet);
        }
    }

    /**
     * Sends to this player alone, with no online check; a null player falls back to the broadcast.
     */
    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            sendPackets(packets);
            return;
        }

        NetworkManager connection = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for (Packet<?> packet : packets) connection.sendPacket(packet);
    }

    @Override
    public void addPassenger(Entity passenger, boolean driver) {
        // The passenger joins buf before the packet is built, so the packet includes it. A
        // non-player driver also rides the modeled entity's base. Other non-players are only
        // listed in buf. Players are attached to the stand through their handle's a call.
        buf.passengers.add(passenger);

        if (!(passenger instanceof Player)) {
            if (driver) {
                buf.driver = passenger;
                ((org.bukkit.entity.Entity) modeledEntity.getEntity().getBase()).addPassenger(passenger);
            }
        } else
            ((CraftEntity) passenger).getHandle().a(ent, true);

        PacketPlayOutMount mount = new PacketPlayOutMount();
        try { mount.a(buf); } catch (IOException e) { e.printStackTrace(); }
        sendPackets(mount);
    }

    @Override
    public void removePassenger(Entity passenger, boolean driver) {
        // Mirrors addPassenger. The driver is cleared only if it is this passenger, and the base
        // drops the passenger only when driver is true. The passenger leaves buf before the packet
        // is built, so clients get the new list.
        if (!(passenger instanceof Player)) {
            if (driver) {
                if (buf.driver == passenger)
                    buf.driver = null;
                ((org.bukkit.entity.Entity) modeledEntity.getEntity().getBase()).removePassenger(passenger);
            }
        } else
            ((CraftEntity) passenger).getHandle().stopRiding();

        buf.passengers.remove(passenger);
        
        PacketPlayOutMount mount = new PacketPlayOutMount();
        try { mount.a(buf); } catch (IOException e) { e.printStackTrace(); }
        sendPackets(mount);
    }

    @Override
    public void updateHealth() {
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        // The false flag sends only changed watcher entries, here the new health.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public List<Entity> getPassengers() {
        // Returns a copy, so callers can't change buf's list.
        return new ArrayList<>(buf.passengers);
    }
}
