/*
 * Shows nearby players a two-entity mount made only of packets: an invisible area-effect cloud
 * with zero radius at the bottom, and an invisible marker armor stand riding it. Riders are listed
 * on the stand through the shared MountBuf, while the cloud carries the stand and serves as this
 * mount's id. Spawn sends both entities and both rider lists in dependency order, setPosition
 * teleports both 0.375 below the given location, and despawn removes both at once. Adding and
 * removing passengers follows the same driver and player rules as a single-stand mount, except
 * that players are attached to the cloud on the server side.
 */
package com.peldalio.modelengine.nms.v1_16_R3.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IMount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R3.EntityAreaEffectCloud;
import net.minecraft.server.v1_16_R3.EntityPose;
import net.minecraft.server.v1_16_R3.GenericAttributes;
import net.minecraft.server.v1_16_R3.NetworkManager;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R3.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R3.Vec3D;
import net.minecraft.server.v1_16_R3.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_16_R3.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountB extends AbstractArmorStand implements IMount {

    private final ModeledEntity modeledEntity;
    /**
     * The bottom of the stack; getId reports its id, and the stand rides it.
     */
    private final EntityAreaEffectCloud cloud;
    private final WaterArmorStand ent;
    private final MountBuf buf;

    public PacketMountB(Location location, PartEntity model) {
        super(model);
        this.modeledEntity = model.getActiveModel().getModeledEntity();

        World world = ((CraftWorld) location.getWorld()).getHandle();

        // The cloud sits 0.375 below the given location, the same offset setPosition uses; for
        // example, y 64 puts it at 63.625.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() - 0.375, location.getZ());
        // All three radius values are zero, so the cloud never covers an area.
        cloud.setRadius(0f);
        cloud.setRadiusOnUse(0f);
        cloud.setRadiusPerTick(0f);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        // The stand starts at the offset height, but the first setPosition call moves it down to
        // the cloud's height.
        ent = new WaterArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.setNoGravity(true);
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        // Riding the cloud puts the stand in the cloud's own passenger list, and cloudMountPacket
        // reads that list in spawn.
        ent.startRiding(cloud);
        ent.getAttributeInstance(GenericAttributes.MAX_HEALTH).setValue(modeledEntity.getEntity().getMaxHealth());
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        buf = new MountBuf(ent.getId());
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawnPacket = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cloudMetadataPacket = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);

        PacketPlayOutSpawnEntityLiving entSpawnPacket = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata entMetadataPacket = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes attributesPacket = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());

        // Built from the cloud's server-side passengers, which hold the stand, so clients see the
        // stand seated on the cloud.
        PacketPlayOutMount cloudMountPacket = new PacketPlayOutMount(cloud);

        PacketPlayOutMount entMountPacket = new PacketPlayOutMount();
        try {
            entMountPacket.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The cloud spawns before the stand and both spawn before the mount packets, so every id a
        // later packet names already exists on the client.
        sendPackets(player, cloudSpawnPacket, cloudMetadataPacket, entSpawnPacket, entMetadataPacket, attributesPacket, cloudMountPacket, entMountPacket);
    }

    @Override
    public void setPosition(Location location) {
        // The cloud gets no rotation, while the stand keeps the yaw; both keep pitch at zero.
        cloud.setLocation(location.getX(), location.getY() - 0.375, location.getZ(), 0f, 0f);
        ent.setLocation(location.getX(), location.getY() - 0.375, location.getZ(), location.getYaw(), 0f);
        PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);
        PacketPlayOutEntityTeleport tpB = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tpA, tpB);
        // The non-player driver rides the base entity and moves with it; every other rider is
        // placed at the unshifted location with its motion and fall distance reset.
        for (Entity passenger : buf.passengers) {
            if (passenger != buf.driver || passenger instanceof Player) {
                net.minecraft.server.v1_16_R3.Entity entity = ((CraftEntity) passenger).getHandle();
                entity.setPosition(location.getX(), location.getY(), location.getZ());
                entity.setMot(Vec3D.ORIGIN);
                entity.fallDistance = 0;
            }
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {}

    @Override
    public void despawn(Player player) {
        // A single destroy packet removes both entities.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {}

	@Override
	public int getId() {
		// The cloud's id, the base of the stack, is the one this mount reports.
		return cloud.getId();
	}

    /**
     * Broadcasts to each online player in range and skips null or offline entries.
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
     * A null player means broadcast to everyone in range.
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
        // The rider is added first so the mount packet built below includes it.
        buf.passengers.add(entity);
        if (!(entity instanceof Player)) {
            ((CraftEntity) entity).getHandle().setPose(EntityPose.STANDING);
            if (isDriver) {
                buf.driver = entity;
                ((Entity) modeledEntity.getEntity().getBase()).addPassenger(entity);
            }
        } else {
            ((CraftEntity) entity).getHandle().a(cloud, true);
        }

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
        if (!(entity instanceof Player)) {
            if (isDriver) {
                // The driver is cleared only when it matches, so another driver stays in place.
                if (buf.driver == entity)
                    buf.driver = null;
                ((Entity) modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        } else {
            ((CraftEntity) entity).getHandle().stopRiding();
        }
        // The rider is removed before the packet is built, so clients drop it from the stand.
        buf.passengers.remove(entity);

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
        ent.setHealth((float)modeledEntity.getEntity().getHealth());
        // The flag is false, so only the changed health entry is sent.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(emd);
    }

    @Override
    public List<Entity> getPassengers() {
        // Returns a copy, so callers cannot change buf's list.
        return new ArrayList<>(buf.passengers);
    }
}
