/*
 * Shows nearby players a mount that exists only as packets: an invisible marker armor stand that
 * other entities appear to ride on top of a modeled entity. The constructor builds the stand and
 * copies the modeled entity's health onto it. After that, spawn, setPosition, despawn and
 * updateHealth send matching spawn, teleport, destroy and metadata packets. Riders and the driver
 * live in the shared MountBuf, and every change to them is followed by a fresh mount packet built
 * from it. A non-player driver is also attached to the modeled entity's real base entity, while
 * other riders are moved by hand on each position update.
 */
package com.peldalio.modelengine.nms.v1_16_R3.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IMount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R3.EntityPose;
import net.minecraft.server.v1_16_R3.GenericAttributes;
import net.minecraft.server.v1_16_R3.NetworkManager;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R3.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R3.Vec3D;
import net.minecraft.server.v1_16_R3.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountA extends AbstractArmorStand implements IMount {

    /**
     * Supplies the health values and the list of players in range that every broadcast goes to.
     */
    private final ModeledEntity modeledEntity;
    /**
     * Nothing in this class adds this stand to the server world, so clients learn of it only
     * through the packets sent here.
     */
    private final WaterArmorStand ent;
    /**
     * Holds the stand's id, the riders and the driver. It is read each time a mount packet is
     * built, so it has to be updated before that packet is created.
     */
    private final MountBuf buf;

    public PacketMountA(Location location, PartEntity model) {
        super(model);
        this.modeledEntity = model.getActiveModel().getModeledEntity();

        World world = ((CraftWorld) location.getWorld()).getHandle();
        ent = new WaterArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.setInvisible(true);
        ent.setMarker(true);
        // Max health is set before health because setHealth clamps to the current maximum; with
        // the default maximum of 20, an entity at 50 health would show only 20.
        ent.getAttributeInstance(GenericAttributes.MAX_HEALTH).setValue(modeledEntity.getEntity().getMaxHealth());
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        buf = new MountBuf(ent.getId());
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving spawnPacket = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        // Sends the attributes so the client also gets the raised maximum health.
        PacketPlayOutUpdateAttributes attributesPacket = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        // This packet is built from buf, so it lists every rider, players and non-players alike.
        PacketPlayOutMount mountPacket = new PacketPlayOutMount();
        try {
            mountPacket.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The spawn packet goes first because the metadata, attribute and mount packets all refer
        // to the stand's id.
        sendPackets(player, spawnPacket, metadataPacket, attributesPacket, mountPacket);
    }

    @Override
    public void setPosition(Location location) {
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        PacketPlayOutEntityTeleport out = new PacketPlayOutEntityTeleport(ent);
        sendPackets(out);

        // The non-player driver is skipped because it rides the base entity and moves with it.
        // Players and all other riders are snapped to the location, and their motion and fall
        // distance are reset so they don't drift or build up a fall between updates.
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
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {}

	@Override
	public int getId() {
		// The stand's id, which is also the vehicle id that the mount packets carry.
		return ent.getId();
	}

	/**
	 * Broadcasts to each online player in the modeled entity's range and skips null or offline
	 * entries.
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
     * A null player means broadcast to everyone in range; otherwise only that one player gets the
     * packets.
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
	    // The rider is added before the packet is built so that the packet includes it.
	    buf.passengers.add(entity);
		// Non-players are forced into the standing pose, and only a driver is also attached to the
		// real base entity.
		if (!(entity instanceof Player)) {
            ((CraftEntity) entity).getHandle().setPose(EntityPose.STANDING);
            if (isDriver) {
                buf.driver = entity;
                ((Entity) modeledEntity.getEntity().getBase()).addPassenger(entity);
            }
        } else {
            ((CraftEntity) entity).getHandle().a(ent, true);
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
                // The driver is cleared only if it is this entity, so removing a different entity
                // leaves the current driver in place.
                if (buf.driver == entity)
                    buf.driver = null;
                ((Entity) modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        } else {
            ((CraftEntity) entity).getHandle().stopRiding();
        }
        // The rider is removed after it is detached and before the packet is built, so the new
        // packet no longer lists it.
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
        // The flag is false, so only changed data-watcher entries are sent, here the new health.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(emd);
	}

	@Override
	public List<Entity> getPassengers() {
	    // Returns a copy, so callers cannot change the rider list stored in buf.
	    return new ArrayList<>(buf.passengers);
	}
}
