/*
 * Shows a model's name tag with an invisible marker armor stand whose state reaches players as
 * packets. Each setter changes the server-side stand first and then sends its metadata or a
 * teleport to every online player the modeled entity has in range. spawn and despawn go to one
 * player or, given null, to all of them. spawnToWorld instead adds the stand to the real world.
 */
package com.peldalio.modelengine.nms.v1_14_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.INameTag;

import net.minecraft.server.v1_14_R1.EntityArmorStand;
import net.minecraft.server.v1_14_R1.NetworkManager;
import net.minecraft.server.v1_14_R1.Packet;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_14_R1.Vector3f;
import net.minecraft.server.v1_14_R1.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagA extends AbstractArmorStand implements INameTag {
    private final ModeledEntity modeledEntity;
    private final EntityArmorStand ent;

    public PacketNameTagA(Location location, PartEntity model) {
        super(model);
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The stand is only constructed and not added to a world, so clients see it only through
        // spawn unless spawnToWorld is called.
        ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.yaw = location.getYaw();
        ent.setInvisible(true);
        ent.setMarker(true);

        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving packet = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        // Spawn goes before metadata so the client already has the id the metadata refers to.
        sendPackets(player, packet, metadata);
    }

    @Override
    public void setPosition(Location location) {
        // Pitch is dropped; only the position and yaw are sent.
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), 0);
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tp);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // The head pose lives in the data watcher, so the changed metadata carries it.
        ent.setHeadPose(toNMS(rotation));
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World nmsWorld = ((CraftWorld) world).getHandle();
        // Puts the stand into the real world, where the server tracks it; the packet methods above
        // don't need this.
        nmsWorld.addEntity(ent);
    }

    @Override
    public int getId() {
        return ent.getId();
    }

    /**
     * Broadcasts to each online player in range, skipping null entries, with the packets in the
     * order given.
     */
    private void sendPackets(Packet<?>... packets) {
        for (Player player : modeledEntity.getPlayerInRange()) {
            if (player == null || !player.isOnline()) continue;

            NetworkManager connection = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
            for (Packet<?> packet : packets) connection.sendPacket(packet);
        }
    }

    /**
     * A null player falls back to the broadcast; otherwise only this player gets the packets, with
     * no online check.
     */
    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            sendPackets(packets);
            return;
        }

        NetworkManager connection = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for (Packet<?> packet : packets) connection.sendPacket(packet);
    }

    private Vector3f toNMS(EulerAngle old) {
        // EulerAngle holds radians and the stand's pose takes degrees: an X of Math.PI / 2 becomes
        // 90.0.
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // Setting the name through the Bukkit wrapper changes the stand's data watcher, so the
        // metadata sent next carries it; false sends only changed entries.
        ent.getBukkitEntity().setCustomName(name);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        // Same path as setCustomName: the watcher flag changes, then only dirty entries are sent.
        ent.getBukkitEntity().setCustomNameVisible(flag);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }
}
