/*
 * Builds a two-entity seat that is seen only through packets. An invisible area effect cloud sits
 * 0.375 below the given location, and an invisible marker armor stand rides it. The stand's
 * MountBuf holds the passengers and the driver. spawn sends both entities and both mount links,
 * and setPosition teleports both and pins the passengers. addPassenger, removePassenger and
 * updateHealth resend the stand's mount or health data. getId reports the cloud's id, while
 * passenger packets use the stand's id.
 */
package com.peldalio.modelengine.nms.v1_14_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IMount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_14_R1.EntityAreaEffectCloud;
import net.minecraft.server.v1_14_R1.GenericAttributes;
import net.minecraft.server.v1_14_R1.NetworkManager;
import net.minecraft.server.v1_14_R1.Packet;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_14_R1.PacketPlayOutMount;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_14_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_14_R1.Vec3D;
import net.minecraft.server.v1_14_R1.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_14_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountB extends AbstractArmorStand implements IMount {
    private final ModeledEntity modeledEntity;
    private final EntityAreaEffectCloud cloud;
    private final WaterArmorStand ent;

    /**
     * Keyed to the stand's id, not the cloud's, so passengers ride the stand on the client.
     */
    private final MountBuf buf;

    public PacketMountB(Location location, PartEntity model) {
        super(model);

        modeledEntity = model.getActiveModel().getModeledEntity();

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // A location at y 64 puts the cloud at 63.625; setPosition keeps the same 0.375 drop.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() - 0.375, location.getZ());
        // Zero radius, zero growth per tick and zero shrink on use keep the cloud at no size, and
        // a duration of 10,000,000 ticks keeps it from running out.
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        // Starts at y plus the inherited offset, but setPosition later places it at y minus 0.375,
        // level with the cloud.
        ent = new WaterArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.setNoGravity(true);
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        // Because the stand rides the cloud on the server, PacketPlayOutMount(cloud) in spawn
        // lists the stand as the cloud's passenger.
        ent.startRiding(cloud);
        // Max health is set before health, since setHealth clamps to the current max.
        ent.getAttributeInstance(GenericAttributes.MAX_HEALTH).setValue(modeledEntity.getEntity().getMaxHealth());
        ent.setHealth((float) modeledEntity.getEntity().getHealth());

        buf = new MountBuf(ent.getId());
    }

    @Override
    public void spawn(Player player) {

        // Both entities are spawned and described before either mount packet names their ids. The
        // cloud-to-stand link goes before the stand's passenger link, so the client builds the
        // stack from the bottom up.
        PacketPlayOutSpawnEntity spawnCloud = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata metaCloud = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutSpawnEntityLiving spawnEnt = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata metaEnt = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes attribute = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());
        PacketPlayOutMount mountCloud = new PacketPlayOutMount(cloud);
        PacketPlayOutMount mountEnt = new PacketPlayOutMount();
        try { mountEnt.a(buf); } catch (IOException e) { e.printStackTrace(); }
        sendPackets(player, spawnCloud, metaCloud, spawnEnt, metaEnt, attribute, mountCloud, mountEnt);
    }

    @Override
    public void setPosition(Location location) {
        // Both lose pitch and only the stand keeps yaw. The cloud and stand get the 0.375 drop,
        // but the passengers below get the plain location.
        cloud.setLocation(location.getX(), location.getY() - 0.375, location.getZ(), 0, 0);
        ent.setLocation(location.getX(), location.getY() - 0.375, location.getZ(), location.getYaw(), 0);
        PacketPlayOutEntityTeleport tpCloud = new PacketPlayOutEntityTeleport(cloud);
        PacketPlayOutEntityTeleport tpEnt = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tpCloud, tpEnt);

        // Each passenger except a non-player driver is put on the spot with motion and fall
        // distance cleared. The driver rides the modeled entity's base, as addPassenger arranges.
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
        // One destroy packet removes both ids.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
    }

    @Override
    public int getId() {
        // Reports the cloud, the bottom of the stack, not the stand that buf is keyed to.
        return cloud.getId();
    }

    /**
     * Broadcasts the packets in order to each online player in the modeled entity's range,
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
     * A null player means broadcast; otherwise the packets go only to this player, with no online
     * check.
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
        // Added to buf first, so the mount packet lists it. A non-player driver also rides the
        // modeled entity's base, and players attach to the stand through their handle's a call.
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
        // The driver slot is cleared only when it holds this passenger. Removal from buf comes
        // before the packet, so clients drop the passenger too.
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
        // The false flag sends only the changed entries, here health.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public List<Entity> getPassengers() {
        // A copy, so callers can't edit buf's list.
        return new ArrayList<>(buf.passengers);
    }
}
