/*
 * Builds a packet-only seat from two stacked entities: an invisible, zero-radius area effect cloud
 * as the base and an invisible marker armor stand riding it. The stand carries health and
 * passengers, while the cloud's id is the one reported by getId. Passengers live in buf, which
 * fills each mount packet. Every add or remove therefore rebroadcasts the stand's passenger list
 * to players in range. A non-player driver also rides the modeled entity's base entity, while a
 * player rides the stand on the server.
 */
package com.peldalio.modelengine.nms.v1_16_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IMount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R1.EntityAreaEffectCloud;
import net.minecraft.server.v1_16_R1.EntityPose;
import net.minecraft.server.v1_16_R1.GenericAttributes;
import net.minecraft.server.v1_16_R1.NetworkManager;
import net.minecraft.server.v1_16_R1.Packet;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R1.PacketPlayOutMount;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R1.Vec3D;
import net.minecraft.server.v1_16_R1.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_16_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountB extends AbstractArmorStand implements IMount {

    private final ModeledEntity modeledEntity;

    /**
     * The cloud is the bottom of the stack and is identified by getId, so callers addressing this
     * mount use the cloud's id rather than the stand's.
     */
    private final EntityAreaEffectCloud cloud;
    private final WaterArmorStand ent;
    private final MountBuf buf;


    public PacketMountB(Location location, PartEntity model) {
        super(model);

        modeledEntity = model.getActiveModel().getModeledEntity();

        World world = ((CraftWorld) location.getWorld()).getHandle();

        // The cloud sits 0.375 below the given location, and its radius fields are all zero, so it
        // covers no area.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375, location.getZ());
        cloud.setRadius(0.0f);
        cloud.setRadiusOnUse(0.0f);
        cloud.setRadiusPerTick(0.0f);
        // The duration is ten million ticks, so the cloud outlasts any normal session on clients.
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        // offset comes from the parent class; the stand starts at that height but is moved to the
        // cloud's level on the first setPosition.
        ent = new WaterArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.setNoGravity(true);
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        // Riding is set on the server object so that the mount packet built from the cloud in
        // spawn lists the stand as its passenger.
        ent.startRiding(cloud);
        ent.getAttributeInstance(GenericAttributes.MAX_HEALTH).setValue(modeledEntity.getEntity().getMaxHealth());
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        buf = new MountBuf(ent.getId());
    }

    @Override
    public void spawn(Player player) {
        // The cloud is sent with the plain spawn packet and the stand with the living one; both
        // spawns precede the packets that use their ids.
        PacketPlayOutSpawnEntity sel = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutSpawnEntityLiving sel2 = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd2 = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        // The first mount seats the stand on the cloud, and the second seats buf's passengers on
        // the stand, so the client needs both spawns before either.
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);
        PacketPlayOutMount mount2 = new PacketPlayOutMount();
        try {
            // A failed fill only prints a trace; mount2 is still sent.
            mount2.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }

        sendPackets(player, sel, emd, sel2, emd2, ua, mount, mount2);
    }

    @Override
    public void setPosition(Location location) {
        // The cloud always gets zero yaw and pitch, and the stand keeps only yaw, so, for example,
        // a location with pitch 30 still leaves both level.
        cloud.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), 0, 0);
        ent.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), location.getYaw(), 0);

        PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);
        PacketPlayOutEntityTeleport tpB = new PacketPlayOutEntityTeleport(ent);

        // Both teleports go out together so the client never sees the stand apart from its cloud.
        sendPackets(tpA, tpB);

        // Riders are moved to the raw location, not the lowered one, with motion and fall distance
        // reset; a non-player driver is skipped because it follows the base entity.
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
        // One destroy packet removes both ids, so the client drops the whole stack at once.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());

        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
    }

    @Override
    public int getId() {
        return cloud.getId();
    }

    /**
     * Broadcasts to the modeled entity's players in range, skipping null or offline entries.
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

    /**
     * A null player falls back to the broadcast above.
     */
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
        // The list is updated before the mount packet is filled so that the new passenger appears
        // in it.
        buf.passengers.add(entity);
        if(!(entity instanceof Player)) {
            ((CraftEntity) entity).getHandle().setPose(EntityPose.STANDING);
            if(isDriver) {
                // A non-player driver is also put on the base entity, which is why setPosition
                // skips it.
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
            if(isDriver)  {
                // The driver field is cleared only when it matches this entity.
                if(buf.driver == entity)
                    buf.driver = null;
                ((Entity) modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        } else {
            ((CraftEntity)entity).getHandle().stopRiding();
        }
        // Removed before the packet is filled, so the rebroadcast list no longer contains it.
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
        // Health lives on the stand, not the cloud, so only the stand's changed values are sent.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);

        sendPackets(emd);
    }

    @Override
    public List<Entity> getPassengers() {
        // Returns a copy of buf's passengers.
        return new ArrayList<>(buf.passengers);
    }
}
