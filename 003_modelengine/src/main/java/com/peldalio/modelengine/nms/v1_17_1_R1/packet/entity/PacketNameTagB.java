/*
 * Shows a text name tag to clients through packets alone, using an invisible marker armor stand
 * that rides an invisible, zero-radius area effect cloud. spawn sends both entities' spawn
 * packets, their full metadata and a mount packet, either to one player or to every player in
 * range. Later changes to position, rotation or name update the server-side objects, then
 * broadcast a teleport or metadata packet to the modeled entity's players in range. Only the cloud
 * is ever moved; the armor stand follows it as its passenger on the client.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.INameTag;

import net.minecraft.core.Vector3f;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.level.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_17_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagB extends AbstractArmorStand implements INameTag {

    private final ModeledEntity modeledEntity;
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    public PacketNameTagB(Location location, PartEntity model) {
        super(model);

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The cloud sits 0.375 below the requested point, and setPosition applies the same offset;
        // for example, y = 64.0 puts the cloud at 63.625.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375, location.getZ());
        // All three radius values are zero, so the cloud has no area and neither grows nor shrinks
        // over time.
        cloud.setRadius(0F);
        cloud.setRadiusOnUse(0F);
        cloud.setRadiusPerTick(0F);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.setInvisible(true);
        ent.setMarker(true);
        // Riding links the stand to the cloud, so teleporting only the cloud moves the tag;
        // spawn's mount packet passes this link to the client.
        ent.startRiding(cloud);

        // Cached so that every broadcast can ask for the current set of players in range.
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        // Spawn packets come before the metadata and mount packets that refer to these entity IDs;
        // true sends every metadata value, not just changed ones.
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);
        sendPackets(player, sel, emd, se, cemd, mount);
    }

    @Override
    public void setPosition(Location location) {
        // Yaw and pitch are fixed at zero; the armor stand is never teleported itself.
        cloud.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), 0, 0);
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(cloud);
        sendPackets(tp);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        ent.setHeadPose(toNMS(rotation));
        // false sends only the values changed since the last packet, here the new head pose.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void despawn(Player player) {
        // A single destroy packet removes both the cloud and the armor stand.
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

    private void sendPackets(Packet<?>... packets) {
        // Null or offline entries in the range list are skipped.
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl != null && pl.isOnline()) {
                NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
                for (Packet<?> packet : packets)
                    nm.sendPacket(packet);
            }
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player means broadcast to everyone in range instead.
        if (player == null) {
            sendPackets(packets);
            return;
        }

        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for (Packet<?> packet : packets)
            nm.sendPacket(packet);
    }

    private Vector3f toNMS(EulerAngle old) {
        // EulerAngle holds radians, while the head pose takes degrees; for example, π/2 becomes
        // 90.0.
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // Setting the name updates the stand's data watcher, so the metadata packet that follows
        // carries the new name.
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
