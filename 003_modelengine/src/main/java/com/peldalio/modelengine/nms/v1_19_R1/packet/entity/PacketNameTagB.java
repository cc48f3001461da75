/*
 * Shows a name tag to players through packets alone: an armor stand (ent) and an area-effect cloud
 * are built on the server, but only ent can be added to a world, through spawnToWorld. spawn sends
 * both entities, their metadata and a mount packet for the cloud. Later position, rotation and
 * name changes edit the local objects first, then push a teleport or metadata packet built from
 * them. Packets go to one player, or, when that player is null, to every online player in the
 * modeled entity's range.
 */
package com.peldalio.modelengine.nms.v1_19_R1.packet.entity;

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
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagB extends AbstractArmorStand implements INameTag {
    
    private final ModeledEntity modeledEntity;
    
    private final EntityAreaEffectCloud cloud;
    /**
     * ent carries the name, name visibility and rotation, and its ae() value is what getId
     * reports.
     */
    private final EntityArmorStand ent;
    
    public PacketNameTagB(Location location, PartEntity partEntity) {
        super(partEntity);
        WorldServer world = ((CraftWorld) location.getWorld()).getHandle();
        
        // The cloud sits 0.375 below the given location, and setPosition keeps that shift: a
        // location at y=64.0 puts the cloud at y=63.625.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375, location.getZ());
        cloud.a(0.0F);
        cloud.b(0.0F);
        cloud.c(0.0F);
        cloud.b(10000000);
        cloud.j(true);
        cloud.a(CraftParticle.toNMS(Particle.BLOCK_MARKER, Bukkit.createBlockData(Material.BARRIER)));
        
        ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.j(true);
        ent.t(true);
        ent.k(cloud);
        
        // Read once here; every broadcast asks it for the players currently in range.
        modeledEntity = partEntity.getActiveModel().getModeledEntity();
    }
    
    @Override
    public void spawn(Player player) {
        var list = new PacketPlayOutSpawnEntity(ent);
        // Spawn metadata passes true as the third argument, while the later updates in setRotation
        // and the name setters pass false.
        var meta = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), true);
        var cloud_list = new PacketPlayOutSpawnEntity(cloud);
        var cloud_meta = new PacketPlayOutEntityMetadata(cloud.ae(), cloud.ai(), true);
        // The mount packet is built from the cloud and sent last, after both spawn and metadata
        // packets, so the client already knows both entities when it arrives.
        var mount = new PacketPlayOutMount(cloud);
        
        sendPackets(player
                , list
                , meta
                , cloud_list
                , cloud_meta
                , mount
        );
    }
    
    @Override
    public void setPosition(Location location) {
        // Only the cloud is moved and teleported here; ent is not repositioned by this method.
        cloud.a(location.getX(), location.getY() + -0.375, location.getZ(), 0.0F, 0.0F);
        
        var packet = new PacketPlayOutEntityTeleport(cloud);
        sendPackets(packet);
    }
    
    @Override
    public void setRotation(EulerAngle eulerAngle) {
        // The angle is stored on ent before the metadata packet is built, so the packet carries
        // the new pose.
        ent.a(toNMS(eulerAngle));
        
        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(packet);
    }
    
    @Override
    public void despawn(Player player) {
        // One destroy packet removes both the cloud and ent on the client.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {cloud.ae(), ent.ae()});
        sendPackets(player, destroy);
    }
    
    /**
     * Only ent is passed to the world's b method; the cloud is not.
     */
    @Override
    public void spawnToWorld(World world) {
        ((net.minecraft.world.level.World) ((CraftWorld) world).getHandle()).b(ent);
    }
    
    @Override
    public int getId() {
        return ent.ae();
    }
    
    /**
     * Loops over every player in the modeled entity's range, skips null or offline entries, and
     * writes each packet in the given order to that player's connection.
     */
    private void sendPackets(Packet<?>... packets) {
        for (var p : modeledEntity.getPlayerInRange()) {
            if (p == null || !p.isOnline())
                continue;
            NetworkManager connection = ((CraftPlayer) p).getHandle().b.a();
            for (var packet : packets)
                connection.a(packet);
        }
    }
    
    /**
     * A null player turns this into a broadcast to everyone in range; otherwise only that player's
     * connection gets the packets.
     */
    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager connection = ((CraftPlayer) player).getHandle().b.a();
        for (var packet : packets)
            connection.a(packet);
    }
    
    /**
     * Converts each radian component to degrees; an X of π/2 becomes 90.0.
     */
    private Vector3f toNMS(EulerAngle angle) {
        return new Vector3f((float) Math.toDegrees(angle.getX())
                , (float) Math.toDegrees(angle.getY())
                , (float) Math.toDegrees(angle.getZ()));
    }
    
    @Override
    public void setCustomName(String name) {
        // The name goes through ent's Bukkit view, then all of ent's metadata is resent to players
        // in range.
        ent.getBukkitEntity().setCustomName(name);
        
        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(packet);
    }
    
    @Override
    public void setCustomNameVisible(boolean visible) {
        ent.getBukkitEntity().setCustomNameVisible(visible);
        
        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(packet);
    }
}
