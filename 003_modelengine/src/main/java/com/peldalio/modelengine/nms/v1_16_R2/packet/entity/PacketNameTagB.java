/*
 * Shows a floating name tag by pairing an invisible marker armor stand with an invisible
 * zero-radius area-effect cloud that it rides, and sends both to clients as packets. The
 * constructor builds both entities and mounts the stand on the cloud; spawn then sends spawn,
 * metadata and mount packets so the client sees that pairing. Moves teleport only the cloud, while
 * rotation and name changes resend the armor stand's metadata. Updates with no target player go to
 * every online player the modeled entity reports in range.
 */
package com.peldalio.modelengine.nms.v1_16_R2.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.INameTag;

import net.minecraft.server.v1_16_R2.EntityAreaEffectCloud;
import net.minecraft.server.v1_16_R2.EntityArmorStand;
import net.minecraft.server.v1_16_R2.NetworkManager;
import net.minecraft.server.v1_16_R2.Packet;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R2.PacketPlayOutMount;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R2.Vector3f;
import net.minecraft.server.v1_16_R2.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_16_R2.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagB extends AbstractArmorStand implements INameTag {

    private final ModeledEntity modeledEntity;
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    public PacketNameTagB(Location location, PartEntity model) {
        super(model);

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The cloud sits 0.375 below the requested location; setPosition applies the same offset
        // so later moves stay aligned with the spawn position.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -.375, location.getZ());
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.setInvisible(true);
        ent.setMarker(true);

        // Must run before spawn builds its mount packet, which reads the cloud's passengers;
        // without it the packet would carry no rider.
        ent.startRiding(cloud);
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);
        // Both entities are spawned before the mount packet, because it refers to both entity ids.
        sendPackets(player, sel, emd, se, cemd, mount);
    }

    @Override
    public void setPosition(Location location) {
        // Only the cloud is moved, with yaw and pitch set to zero; the armor stand is never
        // teleported and relies on riding the cloud.
        cloud.setLocation(location.getX(), location.getY() + -.375, location.getZ(), 0, 0);
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(cloud);
        sendPackets(tp);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        ent.setHeadPose(toNMS(rotation));
        // Passing false sends only the entries marked as changed, unlike the full set sent in
        // spawn.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void despawn(Player player) {
        // One packet removes both entities by id for that player, or for all players in range when
        // the player is null.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Only the armor stand is added to the world; the cloud stays packet-only.
        w.addEntity(ent);

    }

    @Override
    public int getId() {
        return ent.getId();
    }

    /**
     * Broadcasts each packet, in the given order, to every player in range, skipping null or
     * offline entries.
     */
    private void sendPackets(Packet<?>... packets) {
        for(Player pl : modeledEntity.getPlayerInRange()) {
            if(pl == null || !pl.isOnline())
                continue;
            NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
            for(Packet<?> packet : packets) {
                nm.sendPacket(packet);
            }
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player means no single target, so the call falls back to the in-range broadcast.
        if(player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for(Packet<?> packet : packets) {
            nm.sendPacket(packet);
        }
    }

    private Vector3f toNMS(EulerAngle old) {
        // Converts Bukkit radians to the degrees the armor stand pose uses, for example π/2 on X
        // becomes 90.0.
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    @Override
    public void setCustomName(String name) {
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
