/*
 * Builds a packet-only mount from two stacked entities: an area effect cloud at the bottom and an
 * invisible marker armor stand riding it. Passengers are attached to the stand. Both are created
 * in the constructor but never added to the world; spawn sends both with the cloud-to-stand mount,
 * then the passenger mount built from `buf`. setPosition moves the pair and teleports passengers
 * server-side, while the passenger methods keep `buf` and the real riding links in step. The id
 * exposed to callers is the cloud's, while health lives on the stand.
 */
package com.peldalio.modelengine.nms.v1_15_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IMount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_15_R1.EntityAreaEffectCloud;
import net.minecraft.server.v1_15_R1.GenericAttributes;
import net.minecraft.server.v1_15_R1.NetworkManager;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_15_R1.PacketPlayOutMount;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_15_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_15_R1.Vec3D;
import net.minecraft.server.v1_15_R1.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_15_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountB extends AbstractArmorStand implements IMount {

    private final ModeledEntity modeledEntity;
    /**
     * Bottom vehicle that the stand rides; it is sent with the spawn-entity packet, not the living
     * one.
     */
    private final EntityAreaEffectCloud cloud;
    private final WaterArmorStand ent;
    private final MountBuf buf;

    public PacketMountB(Location location, PartEntity model) {
        super(model);

        modeledEntity = model.getActiveModel().getModeledEntity();

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The cloud sits 0.375 below the given location; setPosition keeps the same offset.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() - 0.375, location.getZ());
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        // A radius of 0 with zero growth keeps the cloud at no size. 10000000 ticks at 20 per
        // second is about 500000 seconds, so it does not expire during normal use.
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        // Starts at y plus the inherited `offset`; after the first setPosition it sits at y −
        // 0.375 like the cloud.
        ent = new WaterArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.setNoGravity(true);
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        // Makes the stand a passenger of the cloud, which is what PacketPlayOutMount(cloud) in
        // spawn reports to clients.
        ent.startRiding(cloud);
        // Max health is set before health because setHealth clamps to the maximum. A maximum of 40
        // with health 30 would otherwise become 20 under the default maximum.
        ent.getAttributeInstance(GenericAttributes.MAX_HEALTH).setValue(modeledEntity.getEntity().getMaxHealth());
        ent.setHealth((float) modeledEntity.getEntity().getHealth());

        buf = new MountBuf(ent.getId());

    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity sel = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutSpawnEntityLiving sel2 = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd2 = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());
        // `mount` attaches the stand to the cloud, and `mount2` attaches the listed passengers to
        // the stand. Both follow the spawn packets so each vehicle id already exists on the
        // client.
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);
        PacketPlayOutMount mount2 = new PacketPlayOutMount();
        try {
            // An IOException here is only printed, and mount2 is still sent.
            mount2.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Order matters: the cloud first, then the stand with full metadata and max-health
        // attributes, then the two mounts.
        sendPackets(player, sel, emd, sel2, emd2, ua, mount, mount2);
    }

    @Override
    public void setPosition(Location location) {
        cloud.setLocation(location.getX(), location.getY() - 0.375, location.getZ(), 0, 0);
        // The stand takes the location's yaw but pitch 0, and the same lowered y as the cloud.
        ent.setLocation(location.getX(), location.getY() - 0.375, location.getZ(), location.getYaw(), 0);
        PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);
        PacketPlayOutEntityTeleport tpB = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tpA, tpB);
        buf.passengers.forEach(e -> {
            // A non-player driver rides the modeled entity's base and moves with it, so it is
            // skipped. Players and other passengers are placed at the location itself, not the
            // lowered y, with motion replaced and fall distance cleared.
            if (e != buf.driver || e instanceof Player) {
                net.minecraft.server.v1_15_R1.Entity entity = ((CraftEntity) e).getHandle();
                entity.setPosition(location.getX(), location.getY(), location.getZ());
                entity.setMot(Vec3D.a);
                entity.fallDistance = 0f;
            }
        });
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // Not implemented
    }

    @Override
    public void despawn(Player player) {
        // One destroy packet removes both entities.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        // Not implemented
    }

    @Override
    public int getId() {
        // Callers get the cloud's id, not the stand's, even though passengers and health belong to
        // the stand.
        return cloud.getId();
    }

    private void sendPackets(Packet<?>... packets) {
        // Broadcasts to each in-range player that is non-null and online.
        for(Player pl : modeledEntity.getPlayerInRange()) {
            if(pl == null || !pl.isOnline()) {
                continue;
            }

            NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
            for(Packet<?> packet : packets) {
                nm.sendPacket(packet);
            }
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player means broadcast; a given player receives the packets directly, without an
        // online check.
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
    public void addPassenger(org.bukkit.entity.Entity entity, boolean isDriver) {
        buf.passengers.add(entity);
        // Non-player drivers ride the modeled entity's base; other non-players are only listed.
        // Players are handed the stand through a(ent, true) on their handle.
        if(!(entity instanceof Player)) {
            if(isDriver) {
                buf.driver = entity;
                ((org.bukkit.entity.Entity) modeledEntity.getEntity().getBase()).addPassenger(entity);
            }
        } else
            ((CraftEntity) entity).getHandle().a(ent, true);
        PacketPlayOutMount mount = new PacketPlayOutMount();
        try {
            mount.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendPackets(mount);
    }

    @Override
    public void removePassenger(org.bukkit.entity.Entity entity, boolean isDriver) {
        if(!(entity instanceof Player)) {
            if(isDriver) {
                // Clears the driver only when it is this entity.
                if(buf.driver == entity)
                    buf.driver = null;
                ((org.bukkit.entity.Entity) modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        } else
            ((CraftEntity) entity).getHandle().stopRiding();
        // Every entity leaves the list, then the resent mount packet reflects the new set.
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
        // Health goes on the stand, not the cloud; only changed metadata is sent.
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(emd);
    }

    @Override
    public List<org.bukkit.entity.Entity> getPassengers() {
        // A copy, so changes to the result do not touch `buf`.
        return new ArrayList<>(buf.passengers);
    }
}
