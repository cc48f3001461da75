/*
 * Shows a nameplate for a modeled entity as an armor stand. Packets spawn, move, rotate and
 * destroy it, sent either to one player or to every online player in range of the modeled entity.
 * The custom name, its visibility and the head rotation are set on the local entity first, and its
 * full metadata is then sent out again so viewers see the change. spawnToWorld is the one method
 * here that passes the entity to the server world instead of sending packets.
 */
package com.peldalio.modelengine.nms.v1_18_R2.packet.entity;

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
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

/**
 * Its id is reported by getId and used in every packet it sends.
 */
public class PacketNameTagA extends AbstractArmorStand implements INameTag {

    private final ModeledEntity modeledEntity;
    private final EntityArmorStand ent;
    /**
     * The armor stand is built at loc. Health and attributes are not copied, so spawn sends no
     * attributes packet.
     */
    public PacketNameTagA(Location loc, PartEntity target) {
        super(target);
        WorldServer world = ((CraftWorld) loc.getWorld()).getHandle();
        this.ent = new EntityArmorStand(world, loc.getX(), loc.getY(), loc.getZ());
        this.ent.j(true);
        this.ent.t(true);
        this.modeledEntity = target.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving pktSpawn = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata pktMetadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), true);

        // The spawn packet goes before metadata so the client knows the id the metadata refers to.
        sendPackets(player, pktSpawn, pktMetadata);
    }

    @Override
    public void setPosition(Location location) {
        // Pitch is always 0, and only yaw follows the location. The local entity is moved first
        // because the teleport packet is built from its stored position.
        this.ent.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), 0);
        PacketPlayOutEntityTeleport pktTP = new PacketPlayOutEntityTeleport(this.ent);
        sendPackets(pktTP);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // The rotation is converted from radians to degrees before it is applied, then the
        // metadata is rebroadcast.
        this.ent.a(toNMS(rotation));
        PacketPlayOutEntityMetadata pktMetadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(pktMetadata);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy pktDes = new PacketPlayOutEntityDestroy(ent.ae());
        sendPackets(player, pktDes);
    }

    @Override
    public void spawnToWorld(World world) {
        ((net.minecraft.world.level.World)((CraftWorld) world).getHandle()).b(ent);
    }

    @Override
    public int getId() {
        return ent.ae();
    }

    @SuppressWarnings("rawtypes")
    private void sendPackets(Packet... pkt) {
        // Broadcast path: null and offline players are skipped, and each player gets the packets
        // in argument order.
        for (Player player : this.modeledEntity.getPlayerInRange()) {
            if (player == null || !player.isOnline())
                continue;
            NetworkManager conn = ((CraftPlayer)player).getHandle().b.a();
            for (Packet packet : pkt)
                conn.a(packet);
        }
    }

    @SuppressWarnings("rawtypes")
    private void sendPackets(Player player, Packet... pkt) {
        // A null player turns the send into a broadcast to everyone in range.
        if (player == null) {
            sendPackets(pkt);
            return;
        }

        // The single-player path does not check isOnline.
        NetworkManager conn = ((CraftPlayer)player).getHandle().b.a();
        for (Packet packet : pkt)
            conn.a(packet);
    }

    private Vector3f toNMS(EulerAngle ea) {
        // Each axis is converted separately from radians to degrees, for example an x of π/2
        // becomes 90.0f.
        return new Vector3f((float) Math.toDegrees(ea.getX()), (float) Math.toDegrees(ea.getY()), (float) Math.toDegrees(ea.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // The name is set through the Bukkit wrapper of the same entity, so the metadata packet
        // built next carries it.
        ent.getBukkitEntity().setCustomName(name);
        PacketPlayOutEntityMetadata pktMetadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(pktMetadata);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        // Uses the same path as setCustomName, so the visibility flag ends up in the entity's
        // metadata before the broadcast.
        ent.getBukkitEntity().setCustomNameVisible(visible);
        PacketPlayOutEntityMetadata pktMetadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(pktMetadata);
    }
}
