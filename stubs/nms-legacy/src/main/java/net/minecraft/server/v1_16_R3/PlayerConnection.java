// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PlayerConnection): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.StandInServer;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerConnection {
	public final NetworkManager networkManager;
	public final EntityPlayer player;

	public PlayerConnection(NetworkManager networkManager, EntityPlayer player) {
		this.networkManager = networkManager;
		this.player = player;
		player.playerConnection = this;
	}

	public void sendPacket(Packet<?> packet) {
		networkManager.sendPacket(packet);
	}

	/** Handles a click on an entity: a right click (INTERACT) is the server's right click (PlayerInteractEntityEvent, then the entity's own handling). */
	public void a(PacketPlayInUseEntity packet) {
		if (packet.b() == PacketPlayInUseEntity.EnumEntityUseAction.INTERACT)
			((StandInServer) Bukkit.getServer()).interact(player.getBukkitEntity(), packet.a(player.getWorld()).getBukkitEntity(), packet.c() == EnumHand.MAIN_HAND ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
	}
}
