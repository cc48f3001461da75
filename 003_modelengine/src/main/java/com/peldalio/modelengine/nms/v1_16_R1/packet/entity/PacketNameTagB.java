/*
 * Shows a name tag to players purely through packets, using two server-side entities: an invisible
 * marker armor stand that carries the name, riding an invisible zero-radius area effect cloud.
 * spawn sends both entities and the mount link, despawn destroys both ids, and setPosition moves
 * only the cloud, since the stand follows as its passenger. Name, visibility and head-pose changes
 * update the stand's data watcher and then resend its metadata. Packets go to one player, or to
 * every online player in range of the owning modeled entity when no player is given.
 */
package com.peldalio.modelengine.nms.v1_16_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.INameTag;

import net.minecraft.server.v1_16_R1.EntityAreaEffectCloud;
import net.minecraft.server.v1_16_R1.EntityArmorStand;
import net.minecraft.server.v1_16_R1.NetworkManager;
import net.minecraft.server.v1_16_R1.Packet;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R1.PacketPlayOutMount;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R1.Vector3f;
import net.minecraft.server.v1_16_R1.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_16_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagB extends AbstractArmorStand implements INameTag {

    private final ModeledEntity modeledEntity;
    /**
     * Vehicle entity; its position is what gets teleported, and the stand's own coordinates are
     * never updated after construction.
     */
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    public PacketNameTagB(Location location, PartEntity model) {
        super(model);

        // create nameplate
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The cloud sits 0.375 below the requested location; setPosition applies the same offset,
        // so the two stay consistent.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375, location.getZ());
        // Zero radius and growth keep the cloud from covering an area, and the very long duration
        // keeps it from ending on its own.
        cloud.setRadius(0.0F);
        cloud.setRadiusOnUse(0.0F);
        cloud.setRadiusPerTick(0.0F);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        // create fake armor stand to show name
        ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.setInvisible(true);
        ent.setMarker(true);
        // Sets the passenger relation that the mount packet in spawn reads from the cloud.
        ent.startRiding(cloud);

        // save data
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        // The mount packet goes last because it refers to both entity ids, so the client must
        // already know them. The true flag sends every watched value, so invisible and marker
        // states arrive with the spawn.
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);

        // A null player turns this into a broadcast to everyone in range.
        sendPackets(player, sel, emd, se, cemd, mount);
    }

    @Override
    public void setPosition(Location location) {
        // Yaw and pitch are always reset to 0; only the position is carried over.
        cloud.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), 0, 0);
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(cloud);
        sendPackets(tp);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        ent.setHeadPose(toNMS(rotation));
        // False sends only watched values that changed since the last sync, here the new head
        // pose.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void despawn(Player player) {
        // Both ids go in one packet, so the cloud and its rider disappear together.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {cloud.getId(), ent.getId()});
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Only the stand is added to the world; the cloud stays packet-only.
        w.addEntity(ent);
    }

    @Override
    public int getId() {
        return ent.getId();
    }

    /**
     * Players that are null or offline are skipped, and every packet is sent in order to each
     * remaining player.
     */
    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl != null && pl.isOnline()) {
                NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
                for (Packet<?> packet : packets)
                    nm.sendPacket(packet);
            }
        }
    }

    /**
     * Falls back to the broadcast overload when no target player is given.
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

    /**
     * EulerAngle holds radians, while the head pose takes degrees; for example, an x of π/2
     * becomes 90.0f.
     */
    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // Goes through the Bukkit wrapper so the stand's data watcher is marked changed before the
        // metadata is built.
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
