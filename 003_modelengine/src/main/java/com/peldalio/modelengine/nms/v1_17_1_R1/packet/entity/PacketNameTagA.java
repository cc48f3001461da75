/*
 * Shows a name tag through an invisible marker armor stand that is normally kept only as packets.
 * Position, head pose, custom name and name visibility are each changed on the stand handle first
 * and then sent to every online player in range as a teleport or metadata packet. spawn and
 * despawn can target one player or, when given null, fall back to all players in range.
 * spawnToWorld is the one path that adds the stand to a real world.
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
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.level.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagA extends AbstractArmorStand implements INameTag {

    private final ModeledEntity modeledEntity;
    private final EntityArmorStand ent;

    public PacketNameTagA(Location location, PartEntity model) {
        super(model);
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // A plain armor stand with no health or attributes set, unlike the mount classes.
        this.ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        this.ent.setInvisible(true);
        this.ent.setMarker(true);
        this.modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        final PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        // true sends the full data set, including the invisible and marker flags.
        final PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        sendPackets(player, sel, emd);
    }

    @Override
    public void setPosition(Location location) {
        // Pitch is forced to 0, so only yaw follows the location.
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), 0);
        final PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tp);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // The rotation is stored as the head pose after converting it from radians to degrees.
        ent.setHeadPose(toNMS(rotation));
        final PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void despawn(Player player) {
        final PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {ent.getId()});
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        final World w = ((CraftWorld) world).getHandle();
        // Adds the stand to the server world, whereas every other method only sends packets.
        w.addEntity(ent);
    }

    @Override
    public int getId() {
        return ent.getId();
    }

    /**
     * Sends each packet in order to every online player in range, skipping null and offline
     * entries.
     */
    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl == null || !pl.isOnline())
                continue;
            NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
            for (Packet<?> packet : packets)
                nm.sendPacket(packet);
        }
    }

    /**
     * A null player falls back to the broadcast above.
     */
    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for (Packet<?> packet : packets)
            nm.sendPacket(packet);
    }

    /**
     * EulerAngle holds radians while the head pose takes degrees, so (PI/2, 0, PI) becomes (90, 0,
     * 180).
     */
    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // Set through the Bukkit wrapper, which writes into the data watcher that the metadata
        // packet reads; false sends just the changed name.
        ent.getBukkitEntity().setCustomName(name);
        final PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        // Uses the same path as setCustomName, and clients see the new flag only once this
        // metadata packet arrives.
        ent.getBukkitEntity().setCustomNameVisible(visible);
        final PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }
}
