/*
 * Shows a floating name tag to players through packets alone. It pairs an invisible marker armor
 * stand with an invisible, zero-radius area-effect cloud placed 0.375 below the given location,
 * and the stand rides the cloud. The constructor builds both server-side entities, but only
 * spawnToWorld adds one of them to a world, and it adds just the stand. Position updates move only
 * the cloud, which carries the stand as its passenger, while rotation and name changes resend the
 * stand's metadata. Packets go to one player, or to every online in-range player of the modeled
 * entity when that player is null.
 */
package com.peldalio.modelengine.nms.v1_15_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.INameTag;

import net.minecraft.server.v1_15_R1.EntityAreaEffectCloud;
import net.minecraft.server.v1_15_R1.EntityArmorStand;
import net.minecraft.server.v1_15_R1.NetworkManager;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntity;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_15_R1.PacketPlayOutMount;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_15_R1.Vector3f;
import net.minecraft.server.v1_15_R1.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_15_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagB extends AbstractArmorStand implements INameTag {

    private final ModeledEntity modeledEntity;
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    public PacketNameTagB(Location location, PartEntity model) {
        super(model);
        World world = ((CraftWorld) location.getWorld()).getHandle();

        // The -0.375 offset is repeated in setPosition, so changing it here means changing it
        // there too.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + (-0.375), location.getZ());
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        // A very long duration keeps the cloud from running out while the tag is shown.
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.yaw = location.getYaw();
        ent.setInvisible(true);
        ent.setMarker(true);
        // Making the stand a passenger here is what lets the mount packet built in spawn list it
        // on the cloud.
        ent.startRiding(cloud);
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        // Both entities must be spawned on the client before the mount packet, which refers to
        // both ids.
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);

        sendPackets(player, sel, emd, se, cemd, mount);
    }

    @Override
    public void setPosition(Location location) {
        Packet<?> packet;
        double x = location.getX() - cloud.locX();
        // These raw differences only choose between a teleport and a relative move.
        double y = (location.getY() + (-0.375)) - cloud.locY();
        double z = location.getZ() - cloud.locZ();
        // Small moves send the difference of the rounded positions, so no rounding error adds up.
        short dx = (short) (Math.round(location.getX() * 4096) - Math.round(cloud.locX() * 4096));
        short dy = (short) (Math.round((location.getY() + (-0.375)) * 4096) - Math.round(cloud.locY() * 4096));
        short dz = (short) (Math.round(location.getZ() * 4096) - Math.round(cloud.locZ() * 4096));

        // The cloud is moved first, so a teleport carries the new position.
        cloud.setLocation(location.getX(), location.getY() + (-0.375), location.getZ(), 0, 0);
        // A relative move is a short in 1/4096-block units, so 8 blocks would be 32768, one past
        // the short maximum; 7.9 blocks gives 32358, which still fits.
        if(Math.abs(x) >= 8 || Math.abs(y) >= 8 || Math.abs(z) >= 8)
            packet = new PacketPlayOutEntityTeleport(cloud);
        else
            packet = new PacketPlayOutEntity.PacketPlayOutRelEntityMove(cloud.getId(), dx, dy, dz, false);

        sendPackets(packet);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // The Euler angles arrive in radians and toNMS turns them into degrees, so π/2 becomes 90.
        ent.setHeadPose(toNMS(rotation));
        // With false, only the changed data-watcher values are sent.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);

        sendPackets(metadata);
    }

    @Override
    public void despawn(Player player) {
        // One packet removes both the cloud and the stand.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Only the stand is added to the server world; the cloud exists just in packets.
        w.addEntity(ent);
    }

    @Override
    public int getId() {
        // The returned id is the stand's, not the cloud's.
        return ent.getId();
    }

    private void sendPackets(Packet<?>... packets) {
        for(Player pl : modeledEntity.getPlayerInRange()) {
            // Null or offline entries in the range list are skipped instead of failing.
            if(pl != null && pl.isOnline()) {
                NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
                for (Packet<?> packet : packets)
                    nm.sendPacket(packet);
            }
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player turns a targeted send into a broadcast to everyone in range.
        if(player == null) {
            sendPackets(packets);
            return;
        }

        NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for (Packet<?> packet : packets)
            nm.sendPacket(packet);
    }

    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // Setting the name through the Bukkit entity marks the data-watcher entry dirty, so the
        // partial metadata packet below carries it.
        ent.getBukkitEntity().setCustomName(name);

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        // The same dirty-entry rule as setCustomName applies, so only the visibility flag is
        // resent.
        ent.getBukkitEntity().setCustomNameVisible(visible);

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }
}
