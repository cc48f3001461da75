/*
 * Builds a two-entity mount shown only through packets: an invisible area effect cloud at the
 * bottom with a marker armor stand riding it, and modeled riders attached to the stand. The stand
 * rides the cloud on the server object in the constructor, so the spawn packets can describe the
 * stack. The driver and the passengers in buf decide which riders setPosition pins and what each
 * mount packet lists. Rider changes are broadcast to players in range, while spawn and despawn
 * target one player or, with null, everyone in range.
 */
package com.peldalio.modelengine.nms.v1_16_R2.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IMount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R2.EntityAreaEffectCloud;
import net.minecraft.server.v1_16_R2.EntityPose;
import net.minecraft.server.v1_16_R2.GenericAttributes;
import net.minecraft.server.v1_16_R2.NetworkManager;
import net.minecraft.server.v1_16_R2.Packet;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R2.PacketPlayOutMount;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R2.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R2.Vec3D;
import net.minecraft.server.v1_16_R2.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_16_R2.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountB extends AbstractArmorStand implements IMount {

    private final ModeledEntity modeledEntity;
    /**
     * Bottom of the stack; the stand, not the cloud, carries the riders, yet getId reports the
     * cloud.
     */
    private final EntityAreaEffectCloud cloud;
    private final WaterArmorStand ent;
    private final MountBuf buf;

    public PacketMountB(Location location, PartEntity model) {
        super(model);
        this.modeledEntity = model.getActiveModel().getModeledEntity();

        World world = ((CraftWorld) location.getWorld()).getHandle();

        // The cloud sits 0.375 below the given location; for example y 64.0 puts it at 63.625.
        this.cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375, location.getZ());
        // With all three radii at zero the cloud covers no area and does not grow; the duration is
        // ten million ticks, about 5.8 days at 20 ticks per second.
        cloud.setRadius(0.0f);
        cloud.setRadiusOnUse(0.0f);
        cloud.setRadiusPerTick(0.0f);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        // The stand starts at the inherited offset height, but setPosition later moves it to the
        // cloud's height.
        this.ent = new WaterArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.setNoGravity(true);
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        // Riding is set on the server objects so that the cloud's mount packet at spawn names the
        // stand as its passenger.
        ent.startRiding(cloud);
        // Max health goes first because setHealth clamps to the current maximum.
        ent.getAttributeInstance(GenericAttributes.MAX_HEALTH).setValue(modeledEntity.getEntity().getMaxHealth());
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        buf = new MountBuf(ent.getId());
    }

    @Override
    public void spawn(Player player) {
        // Each entity is spawned, with full metadata, before any mount packet refers to it: first
        // the cloud, then the stand and its attributes, then the cloud-to-stand mount, then the
        // stand's riders from buf.
        PacketPlayOutSpawnEntity sel = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutSpawnEntityLiving sel2 = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd2 = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);
        // Fill the mount packet with the passenger list held in the buffer
        PacketPlayOutMount mount2 = new PacketPlayOutMount();
        try {
            mount2.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendPackets(player, sel, emd, sel2, emd2, ua, mount, mount2);
    }

    @Override
    public void setPosition(Location location) {
        // Both entities use the shifted height and only the stand keeps the yaw, with pitch forced
        // to 0, while riders go to the unshifted location: y 64.0 gives 63.625 for the stack and
        // 64.0 for riders.
        cloud.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), 0.0f, 0.0f);
        ent.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), location.getYaw(), 0.0f);
        PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);
        PacketPlayOutEntityTeleport tpB = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tpA, tpB);
        for (Entity passenger : buf.passengers) {
            // A non-player driver rides the base entity and is left to it; players and every other
            // rider are pinned here.
            if(passenger != buf.driver || passenger instanceof Player) {
                net.minecraft.server.v1_16_R2.Entity entity = ((CraftEntity) passenger).getHandle();
                entity.setPosition(location.getX(), location.getY(), location.getZ());
                entity.setMot(Vec3D.ORIGIN);
                // Clearing motion and fall distance keeps pinned riders from drifting or building
                // fall damage.
                entity.fallDistance = 0.0f;
            }
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
    }

    @Override
    public void despawn(Player player) {
        // A single destroy packet removes both entities of the stack.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
    }

    @Override
    public int getId() {
        // The cloud's id, not the id of the stand that holds the riders.
        return cloud.getId();
    }

    /**
     * Skips null or offline players and sends each packet to every remaining player in range.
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
        // Added first so the new rider appears in the packet built below.
        buf.passengers.add(entity);
        // Non-players are set standing; a non-player driver also rides the base entity, while a
        // player rides the stand's handle.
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
                // The driver field is cleared only on a match, but the base entity drops the
                // entity whenever isDriver is set.
                if(buf.driver == entity)
                    buf.driver = null;
                ((org.bukkit.entity.Entity) modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        } else
            ((CraftEntity) entity).getHandle().stopRiding();

        // Removed before the packet is built so the broadcast no longer lists it.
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
        // The false flag sends only the changed entries, unlike the full set sent at spawn.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(emd);
    }

    @Override
    public List<Entity> getPassengers() {
        // A copy, so callers cannot change buf's list.
        return new ArrayList<>(buf.passengers);
    }
}
