// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.server.network.PlayerConnection): sends packets through the
// player's NetworkManager, and handles the entity uses a player sends or the plug-in feeds in.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketListenerPlayIn;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.EnumHand;
import net.minecraft.world.entity.Entity;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.StandInServer;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerConnection implements ServerPlayerConnection, PacketListenerPlayIn {

    public final NetworkManager a;
    public EntityPlayer b;

    public PlayerConnection(NetworkManager networkManager, EntityPlayer player) {
        this.a = networkManager;
        this.b = player;
    }

    public NetworkManager a() {
        return a;
    }

    @Override
    public EntityPlayer d() {
        return b;
    }

    @Override
    public void sendPacket(Packet<?> packet) {
        a.sendPacket(packet);
    }

    /** Handles a player's interaction with an entity (the server's PlayerInteractEntityEvent first), or with a point on it. */
    @Override
    public void a(PacketPlayInUseEntity packet) {
        Entity target = ((WorldServer) b.t).getEntity(packet.getEntityId());
        if (target == null)
            return;
        switch (packet.getAction()) {
            case INTERACT -> ((StandInServer) Bukkit.getServer()).interact(b.getBukkitEntity(), target.getBukkitEntity(), packet.getHand() == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
            case INTERACT_AT -> target.a(b, packet.getPosition(), packet.getHand());
        }
    }
}
