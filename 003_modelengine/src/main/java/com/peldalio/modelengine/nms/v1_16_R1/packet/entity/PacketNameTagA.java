/*
 * Shows a text label for a modeled entity through an invisible marker armor stand. Its spawn,
 * move, rotation, name and destroy changes are sent as packets to players in range, or to one
 * player. Each setter first changes the server-side stand's data watcher and then sends only the
 * changed values. The stand can also be added to a real world through spawnToWorld, unlike the
 * packet-only path.
 */
package com.peldalio.modelengine.nms.v1_16_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.INameTag;

import net.minecraft.server.v1_16_R1.EntityArmorStand;
import net.minecraft.server.v1_16_R1.NetworkManager;
import net.minecraft.server.v1_16_R1.Packet;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R1.Vector3f;
import net.minecraft.server.v1_16_R1.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagA extends AbstractArmorStand implements INameTag {

    /**
     * Provides the list of players in range used by every broadcast.
     */
    private final ModeledEntity modeledEntity;

    private final EntityArmorStand ent;

    public PacketNameTagA(Location location, PartEntity model) {
        super(model);

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The stand is made at the location but only joins a world if spawnToWorld is called.
        ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.setInvisible(true);
        ent.setMarker(true);

        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);

        // Metadata follows the spawn packet so that the client already knows the id it refers to.
        sendPackets(player, sel, emd);
    }

    @Override
    public void setPosition(Location location) {
        // Pitch is forced to zero and only yaw follows the location.
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), 0);
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);

        sendPackets(tp);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // The rotation sets the head pose, so it changes the stand's head only.
        ent.setHeadPose(toNMS(rotation));
        // The false flag limits the packet to values changed since the last send.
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
        // This puts the same stand object into the world as a real entity.
        w.addEntity(ent);
    }

    @Override
    public int getId() {
        return ent.getId();
    }



    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl != null && pl.isOnline()) {
                NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
                for(Packet<?> packet : packets) {
                    nm.sendPacket(packet);
                }
            }
        }
    }

    /**
     * A null player broadcasts to everyone in range instead.
     */
    private void sendPackets(Player player, Packet<?>... packets) {
        if(player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for(Packet<?> packet : packets) {
            nm.sendPacket(packet);
        }
    }

    /**
     * EulerAngle holds radians and the stand pose takes degrees, so (π/2, 0, π) becomes (90, 0,
     * 180).
     */
    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float)Math.toDegrees(old.getX()), (float)Math.toDegrees(old.getY()), (float)Math.toDegrees(old.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // The name is set through the Bukkit wrapper, which writes to the stand's data watcher so
        // the metadata packet below carries it.
        ent.getBukkitEntity().setCustomName(name);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);

        sendPackets(metadata);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        // Visibility decides whether clients draw the name; the change reaches them in the
        // metadata packet.
        ent.getBukkitEntity().setCustomNameVisible(visible);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);

        sendPackets(metadata);
    }
}
