/*
 * Shows a name tag to players purely through packets, as an invisible marker armor stand riding an
 * invisible area effect cloud that sits 0.375 blocks below the given location. The constructor
 * builds both server-side entities without adding them to the world, and the armor stand starts
 * riding the cloud. `spawn` sends spawn, metadata and mount packets. `setPosition` moves the tag
 * by teleporting only the cloud, so the armor stand follows as a passenger. `setRotation`,
 * `setCustomName` and `setCustomNameVisible` change the armor stand and resend its metadata to
 * every player the modeled entity reports in range.
 */
package com.peldalio.modelengine.nms.v1_16_R3.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.INameTag;

import net.minecraft.server.v1_16_R3.EntityAreaEffectCloud;
import net.minecraft.server.v1_16_R3.EntityArmorStand;
import net.minecraft.server.v1_16_R3.NetworkManager;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R3.Vector3f;
import net.minecraft.server.v1_16_R3.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_16_R3.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagB extends AbstractArmorStand implements INameTag {

    private final ModeledEntity modeledEntity;
    /**
     * Vehicle for the name-tag stand; its zero radius and invisibility keep it from showing or
     * affecting anything around it.
     */
    private final EntityAreaEffectCloud cloud;
    /**
     * Carries the custom name and head pose; its id is the one `getId` exposes.
     */
    private final EntityArmorStand ent;

    public PacketNameTagB(Location location, PartEntity model) {
        super(model);

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The cloud is placed 0.375 blocks lower than the location, and `setPosition` applies the
        // same offset.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375, location.getZ());
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.setInvisible(true);
        ent.setMarker(true);
        // Riding is set up server-side here so that `PacketPlayOutMount(cloud)` in `spawn` lists
        // this stand as the passenger.
        ent.startRiding(cloud);

        // Provides the in-range player list that the broadcast `sendPackets` walks.
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(final Player player) {

        // Both entities must exist on the client before the mount packet arrives, so the mount is
        // built last and sent last. The `true` flag on the metadata packets sends every data
        // watcher entry, not only changed ones.
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);

        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);

        sendPackets(player, sel, emd, se, cemd, mount);
    }

    @Override
    public void setPosition(Location location) {

        // Only the cloud is teleported; yaw and pitch are forced to 0.
        cloud.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), 0, 0);
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(cloud);

        sendPackets(tp);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        ent.setHeadPose(toNMS(rotation));

        // With `false`, the packet carries only data watcher entries that changed, such as the
        // head pose just set.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void despawn(final Player player) {
        // One packet removes both the cloud and the stand.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(final org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Only the armor stand is added to the world; the cloud stays packet-only.
        w.addEntity(ent);
    }

    @Override
    public int getId() {
        return ent.getId();
    }

    /**
     * Sends every packet in order to each online player in range, skipping null or offline
     * entries.
     */
    private void sendPackets(final Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange())
            if (pl == null || !pl.isOnline())
                continue;
            else {
                NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
                for (Packet<?> packet : packets)
                    nm.sendPacket(packet);
            }
    }

    private void sendPackets(final Player player, final Packet<?>... packets) {
        // A null player falls back to broadcasting to everyone in range.
        if (player == null) sendPackets(packets);
        else {
            NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
            for (Packet<?> packet : packets) nm.sendPacket(packet);
        }
    }

    /**
     * Converts Bukkit's radian angles to the degrees NMS expects; for example, an X of π/2 becomes
     * 90.0.
     */
    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float)Math.toDegrees(old.getX()), (float)Math.toDegrees(old.getY()), (float)Math.toDegrees(old.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // Goes through the Bukkit wrapper so the change lands in the data watcher, which the
        // following metadata packet then reads.
        ent.getBukkitEntity().setCustomName(name);

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        ent.getBukkitEntity().setCustomNameVisible(visible);

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }
}
