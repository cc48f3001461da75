// Stand-in for the 1.16.2-1.16.3 server internals (net.minecraft.server.v1_16_R2.PlayerConnection): only the members this plug-in calls.
package net.minecraft.server.v1_16_R2;

public class PlayerConnection {
	public final NetworkManager networkManager;

	public PlayerConnection(NetworkManager networkManager, EntityPlayer player) {
		this.networkManager = networkManager;
		player.playerConnection = this;
	}

	public void sendPacket(Packet<?> packet) {
		networkManager.sendPacket(packet);
	}

	/** Handles a click on an entity; the stand-in server does not act on clicks. */
	public void a(PacketPlayInUseEntity packet) {
	}
}
