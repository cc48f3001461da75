// Stand-in for CraftBukkit 1.17 (org.bukkit.craftbukkit.v1_17_R1.CraftServer): the in-memory server whose world, entities and
// players are this version's Craft classes over plain server entities. A tick runs the world after the scheduled tasks.
package org.bukkit.craftbukkit.v1_17_R1;

import io.netty.channel.Channel;

import java.util.UUID;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.game.PacketPlayInSteerVehicle;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.EnumHand;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.StandInServer;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class CraftServer extends StandInServer {

    public CraftServer(String bukkitVersion) {
        super(bukkitVersion);
    }

    @Override
    protected World newWorld(String name) {
        return new CraftWorld(name);
    }

    /** An armor stand or area effect cloud is one; every other type the server spawns is a mob of that type. */
    @Override
    protected Entity newEntity(EntityType type, World world, Location location) {
        WorldServer handle = ((CraftWorld) world).getHandle();
        net.minecraft.world.entity.Entity entity = switch (type) {
            case ARMOR_STAND -> new EntityArmorStand(handle, 0, 0, 0);
            case AREA_EFFECT_CLOUD -> new EntityAreaEffectCloud(handle, 0, 0, 0);
            default -> new EntityInsentient(new EntityTypes<>(type, 80), handle);
        };
        entity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return entity.getBukkitEntity();
    }

    /** The player's NetworkManager joins the channel's pipeline just before the server's "packet_handler". */
    @Override
    protected Player newPlayer(String name, UUID uuid, Channel channel, World world, Location location) {
        NetworkManager networkManager = new NetworkManager(channel);
        channel.pipeline().addBefore("packet_handler", "network_manager", networkManager);
        EntityPlayer player = new EntityPlayer(((CraftWorld) world).getHandle(), uuid, name, networkManager);
        player.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return player.getBukkitEntity();
    }

    @Override
    protected Object newSteerPacket(float sideways, float forward, boolean jump, boolean sneak) {
        return new PacketPlayInSteerVehicle(sideways, forward, jump, sneak);
    }

    @Override
    protected void handlePacket(Player player, Object packet) {
        super.handlePacket(player, packet);
        if (packet instanceof PacketPlayInUseEntity use)
            ((CraftPlayer) player).getHandle().b.a(use);
    }

    /** The server player leaves his world as one who changed dimension, is no longer removed, and joins the other world. */
    @Override
    protected void moveToWorld(Player player, Location to) {
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        handle.a(net.minecraft.world.entity.Entity.RemovalReason.e);
        handle.unsetRemoved();
        ((CraftPlayer) player).setWorld(to.getWorld());
        ((CraftWorld) to.getWorld()).getHandle().addEntity(handle);
        ((CraftPlayer) player).teleport(to);
    }

    @Override
    protected void interactEntity(Player player, Entity entity, EquipmentSlot hand) {
        ((CraftEntity) entity).getHandle().a(((CraftPlayer) player).getHandle(), hand == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b);
    }

    @Override
    protected void tickWorld() {
        for (World world : getWorlds())
            ((CraftWorld) world).getHandle().tick();
    }
}
