/*
 * Shows a model part's name tag as the custom name of an invisible marker armor stand, sent to
 * nearby players through packets. The constructor builds the stand, and spawn sends its spawn and
 * full metadata. Position, rotation and name changes update the stand first and then push a
 * teleport or a partial metadata packet to everyone in the modeled entity's range. Unlike the
 * mount classes, spawnToWorld also adds the stand to the server world.
 */
package com.peldalio.modelengine.nms.v1_16_R3.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.INameTag;

import net.minecraft.server.v1_16_R3.EntityArmorStand;
import net.minecraft.server.v1_16_R3.NetworkManager;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R3.Vector3f;
import net.minecraft.server.v1_16_R3.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagA extends AbstractArmorStand implements INameTag {

    private final ModeledEntity modeledEntity;
    /**
     * The same stand object is described in packets and, once spawnToWorld runs, also lives in the
     * server world.
     */
    private final EntityArmorStand ent;

    public PacketNameTagA(Location location, PartEntity model) {
        super(model);

        World world = ((CraftWorld) location.getWorld()).getHandle();
        ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.setInvisible(true);
        ent.setMarker(true);
        this.modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving spawnPacket = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        // Spawn goes before metadata so the client knows the id the metadata refers to.
        sendPackets(player, spawnPacket, metadataPacket);
    }

    @Override
    public void setPosition(Location location) {
        // Pitch is forced to zero, so only the yaw follows the location.
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), 0.0f);
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tp);

    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // The rotation comes in radians and is stored on the stand as a head pose in degrees.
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
        // Adds the stand to the real world, so the server tracks it in addition to the packets
        // this class sends.
        w.addEntity(ent);
    }

	@Override
	public int getId() {
		return ent.getId();
	}

	/**
	 * Broadcasts to each online player in range and skips null or offline entries.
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
     * A null player means broadcast to everyone in range; otherwise only that player gets the
     * packets.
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

    private Vector3f toNMS(EulerAngle old) {
        // Converts each radian component to degrees; for example, an x of π/2 becomes 90.
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // The Bukkit setter writes the name into the data watcher, and the false flag sends only
        // that changed entry.
        ent.getBukkitEntity().setCustomName(name);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        // Visibility is also a data-watcher entry, so a partial metadata packet is enough to
        // update it.
        ent.getBukkitEntity().setCustomNameVisible(visible);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }
}
