/*
 * Shows a name tag to players purely through packets: an invisible marker armor stand rides an
 * invisible, zero-radius area effect cloud, and only the cloud is moved. The constructor only
 * builds the two server entities and links them. spawn sends the spawn, metadata and mount
 * packets. Later position, head pose and name changes go out as move, teleport or metadata
 * packets. Packets go to one given player, or, when that player is null and for every update, to
 * each online player in the modeled entity's range list.
 */
package com.peldalio.modelengine.nms.v1_14_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.INameTag;

import net.minecraft.server.v1_14_R1.EntityAreaEffectCloud;
import net.minecraft.server.v1_14_R1.EntityArmorStand;
import net.minecraft.server.v1_14_R1.NetworkManager;
import net.minecraft.server.v1_14_R1.Packet;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntity;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_14_R1.PacketPlayOutMount;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_14_R1.Vector3f;
import net.minecraft.server.v1_14_R1.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_14_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagB extends AbstractArmorStand implements INameTag {

    private final ModeledEntity modeledEntity;

    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    public PacketNameTagB(Location location, PartEntity model) {
        super(model);
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The cloud sits slightly below the tag so the riding armor stand lines up with the location
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375, location.getZ());
        // Zero radius, zero radius loss on use and zero growth per tick keep the cloud from
        // covering any area.
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);

        // The particle is part of the cloud's metadata, which spawn sends to the client.
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.yaw = location.getYaw();
        ent.setInvisible(true);
        // A marker armor stand has no hitbox, so the tag can't be hit or collided with.
        ent.setMarker(true);

        // Riding makes the stand a passenger of the cloud, so the mount packet built from the
        // cloud in spawn lists the stand's id.
        ent.startRiding(cloud);
        // Kept so sendPackets can ask for the current players in range on each update.
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        // Both entities are spawned with their full metadata first, and the mount comes last, so
        // the client already knows both ids when it links them.
        final PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        final PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        final PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        final PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        final PacketPlayOutMount mount = new PacketPlayOutMount(cloud);

        sendPackets(player, sel, emd, se, cemd, mount);
    }

    @Override
    public void setPosition(Location location) {
        // These true deltas only choose between a relative move and a teleport. For example, with
        // the cloud at x = 10.0 and a new x of 10.3, dx is round(42188.8) - 40960 = 1229.
        final double x = location.getX() - this.cloud.locX;
        final double y = location.getY() + -0.375 - this.cloud.locY;
        final double z = location.getZ() - this.cloud.locZ;
        // Small moves send the difference of the rounded positions, so no rounding error adds up.
        final short dx = (short) (Math.round(location.getX() * 4096) - Math.round(this.cloud.locX * 4096));
        final short dy = (short) (Math.round((location.getY() + -0.375) * 4096) - Math.round(this.cloud.locY * 4096));
        final short dz = (short) (Math.round(location.getZ() * 4096) - Math.round(this.cloud.locZ * 4096));

        // The move above is measured from the stored position; the next call's move is measured
        // from here, and a teleport carries this new position.
        cloud.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), 0, 0);

        Packet<?> packet;
        // Relative moves are sent as shorts in 1/4096-block units, so 0.5 blocks becomes 2048;
        // moves of 8 blocks or more (32768 overflows a short) use a teleport packet instead.
        if (Math.abs(x) >= 8.0D || Math.abs(y) >= 8.0D || Math.abs(z) >= 8.0D) {
            packet = new PacketPlayOutEntityTeleport(cloud);
        } else {
            // The final false is the on-ground flag.
            packet = new PacketPlayOutEntity.PacketPlayOutRelEntityMove(this.cloud.getId(), dx, dy, dz, false);
        }

        sendPackets(packet);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // setHeadPose stores the new pose in the stand's data watcher, so the metadata packet
        // below carries it.
        ent.setHeadPose(toNMS(rotation));

        // Passing false sends only the watcher values marked as changed, not the full set.
        final PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void despawn(Player player) {
        // One destroy packet removes both the cloud and the stand. A null player sends it to
        // everyone in range.
        final PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        final World w = ((CraftWorld) world).getHandle();
        // Only the armor stand is added to the world; the cloud exists only in the packets sent to
        // clients.
        w.addEntity(ent);
    }

    @Override
    public int getId() {
        return ent.getId();
    }

    private void sendPackets(Packet<?>... packets) {
        for (Player pl :
                modeledEntity.getPlayerInRange()) {
            // The range list can hold null or logged-out players, so these are skipped rather than
            // sent to.
            if (pl == null || !pl.isOnline())
                continue;
            NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
            for (Packet<?> packet : packets) {
                nm.sendPacket(packet);
            }
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            // A null player means "everyone in range", so spawn and despawn can also broadcast.
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for (Packet<?> packet : packets) {
            nm.sendPacket(packet);
        }
    }

    private Vector3f toNMS(EulerAngle old) {
        // EulerAngle holds radians and the stand's pose takes degrees; for example, an x of π/2
        // becomes 90.0f.
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // Setting the name through the Bukkit entity writes it into the same data watcher that the
        // metadata packet then reads.
        ent.getBukkitEntity().setCustomName(name);

        final PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        ent.getBukkitEntity().setCustomNameVisible(visible);

        final PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }
}
