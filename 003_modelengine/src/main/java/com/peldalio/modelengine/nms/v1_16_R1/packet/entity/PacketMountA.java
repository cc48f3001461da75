/*
 * Represents a seat for a modeled entity as an invisible marker armor stand that exists only in
 * packets sent to nearby players. The stand is built in the constructor but not added to any
 * world. Spawn, teleport, mount, metadata and destroy packets describe it to clients. Passengers
 * are tracked in buf, which also fills each mount packet, so every change to the passenger list is
 * followed by a fresh mount broadcast. A non-player driver also becomes a real passenger of the
 * modeled entity's base entity, while players ride the stand on the server.
 */
package com.peldalio.modelengine.nms.v1_16_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IMount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R1.EntityPose;
import net.minecraft.server.v1_16_R1.GenericAttributes;
import net.minecraft.server.v1_16_R1.NetworkManager;
import net.minecraft.server.v1_16_R1.Packet;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R1.PacketPlayOutMount;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R1.Vec3D;
import net.minecraft.server.v1_16_R1.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountA extends AbstractArmorStand implements IMount {

    /**
     * Supplies the players in range for every broadcast and the health that the stand mirrors.
     */
    private final ModeledEntity modeledEntity;

    private final WaterArmorStand ent;
    private final MountBuf buf;

    public PacketMountA(Location location, PartEntity model) {
        super(model);

        modeledEntity = model.getActiveModel().getModeledEntity();

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The stand is never added to the world here, so it only exists on clients through the
        // packets below; its id is the one they see.
        ent = new WaterArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.setInvisible(true);
        ent.setMarker(true);
        // Max health is set before health because living-entity health is clamped to the max; a
        // host at 50 of 50 would otherwise show only the default maximum.
        ent.getAttributeInstance(GenericAttributes.MAX_HEALTH).setValue(modeledEntity.getEntity().getMaxHealth());
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        // buf starts with the stand's id, and every mount packet in this class is filled from it.
        buf = new MountBuf(ent.getId());
    }

    @Override
    public void spawn(Player player) {
        // The spawn packet goes first because the metadata, attribute and mount packets all refer
        // to an id the client must already know.
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutMount mount = new PacketPlayOutMount();
        try {
            // The mount packet is filled from buf's current passengers; if this throws, the trace
            // is printed and the packet is still sent.
            mount.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With a null player this goes to every player in range instead of one.
        sendPackets(player, sel, emd, ua, mount);
    }

    @Override
    public void setPosition(Location location) {
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);

        sendPackets(tp);

        // Passengers are moved on the server each update, and their motion and fall distance are
        // cleared, so they neither drift nor build up fall damage. A non-player driver is skipped
        // because it rides the base entity and follows it instead.
        for(Entity passenger : buf.passengers) {
            if(passenger == buf.driver && !(passenger instanceof Player))
                continue;
            net.minecraft.server.v1_16_R1.Entity entity = ((CraftEntity) passenger).getHandle();
            entity.setPosition(location.getX(), location.getY(), location.getZ());
            entity.setMot(Vec3D.a);
            entity.fallDistance = 0.0f;
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
    }

    @Override
    public void despawn(Player player) {
        // Only the client's copy is destroyed; buf and the server-side riders are left as they
        // are.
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
     * Offline or null players in the range list are skipped, and each packet goes out in argument
     * order.
     */
    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl != null && pl.isOnline()) {
                NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
                for(Packet<?> packet : packets) {
                    nm.sendPacket(packet);
                }
            }
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        if(player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for(Packet<?> packet : packets) {
            nm.sendPacket(packet);
        }
    }

    @Override
    public void addPassenger(Entity entity, boolean isDriver) {
        // The entity is added before the mount packet is built so that the packet includes it.
        buf.passengers.add(entity);
        if(!(entity instanceof Player)) {
            ((CraftEntity) entity).getHandle().setPose(EntityPose.STANDING);
            if(isDriver) {
                // Only a non-player can become the driver; it also rides the base entity, which is
                // why setPosition leaves it alone.
                buf.driver = entity;
                ((Entity) modeledEntity.getEntity().getBase()).addPassenger(entity);
            }
        } else {
            // Players are forced to ride the stand server-side
            ((CraftEntity)entity).getHandle().a(ent, true);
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
        if(!(entity instanceof Player)) {
            if(isDriver) {
                // The driver is cleared only if this entity holds that role, but it is removed
                // from the base entity either way.
                if(buf.driver == entity)
                    buf.driver = null;
                ((Entity) modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        } else {
            ((CraftEntity)entity).getHandle().stopRiding();
        }
        // Removal comes before the packet is rebuilt, so clients see the seat without this
        // passenger.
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
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        // The false flag sends only changed watcher values, unlike spawn, which sends the full
        // set.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);

        sendPackets(emd);
    }

    @Override
    public List<Entity> getPassengers() {
        // A copy is returned, so callers cannot change buf's list.
        return new ArrayList<>(buf.passengers);
    }
}
