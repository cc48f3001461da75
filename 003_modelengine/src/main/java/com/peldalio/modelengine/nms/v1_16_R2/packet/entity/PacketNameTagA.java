/*
 * Keeps an invisible marker armor stand whose custom name serves as a name tag, shown to players
 * through packets. Each setter changes the server-side stand first and then broadcasts a metadata
 * or teleport packet built from it, so the stand's data watcher is the state every packet reads.
 * spawnToWorld can also add the stand to a world as a real entity.
 */
package com.peldalio.modelengine.nms.v1_16_R2.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.INameTag;

import net.minecraft.server.v1_16_R2.EntityArmorStand;
import net.minecraft.server.v1_16_R2.NetworkManager;
import net.minecraft.server.v1_16_R2.Packet;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R2.Vector3f;
import net.minecraft.server.v1_16_R2.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagA extends AbstractArmorStand implements INameTag {

    private final ModeledEntity modeledEntity;
    /**
     * Source of the id and watcher data for every packet; it exists in a world only after
     * spawnToWorld.
     */
    private final EntityArmorStand ent;

    public PacketNameTagA(Location location, PartEntity model) {
        super(model);
        World world = ((CraftWorld) location.getWorld()).getHandle();
        this.ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.setInvisible(true);
        ent.setMarker(true);

        this.modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        // Spawn comes before the full metadata (true flag) so the client knows the id the metadata
        // refers to.
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        sendPackets(player, sel, emd);
    }

    @Override
    public void setPosition(Location location) {
        // Pitch is forced to 0; only yaw follows the location.
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), 0.0f);
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tp);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // Head pose is set on the stand, then only the changed watcher entries are broadcast.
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
        World w = ((CraftWorld) world).getHandle();
        // Unlike spawn, this adds the stand to the world as a real entity instead of only sending
        // packets.
        w.addEntity(ent);
    }

    @Override
    public int getId() {
        return ent.getId();
    }

    /**
     * Skips null or offline players and sends the packets in order to everyone else in range.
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
     * Targets one player, or everyone in range when the player is null.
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
     * EulerAngle holds radians and the stand's pose uses degrees: an x of π/2 becomes 90.0.
     */
    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // The name is set through the Bukkit wrapper, which writes the stand's data watcher, so
        // the metadata packet that follows carries it.
        ent.getBukkitEntity().setCustomName(name);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        // Visibility changes the watcher in the same way and is broadcast to everyone in range.
        ent.getBukkitEntity().setCustomNameVisible(visible);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }
}
