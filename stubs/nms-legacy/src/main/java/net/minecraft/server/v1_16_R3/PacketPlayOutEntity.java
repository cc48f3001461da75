// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayOutEntity): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import org.bukkit.craftbukkit.StandInPacket;

public class PacketPlayOutEntity extends StandInPacket implements Packet<PacketListenerPlayOut> {
	protected final int a;

	public PacketPlayOutEntity(int id) {
		a = id;
	}

	@Override
	protected int[] entityIds() {
		return new int[] {a};
	}

	public static class PacketPlayOutRelEntityMove extends PacketPlayOutEntity {
		/**
		 * Drops the deltas and ground flag, which the server's packet carries.
		 */
		public PacketPlayOutRelEntityMove(int id, short dx, short dy, short dz, boolean onGround) {
			super(id);
		}
	}

	public static class PacketPlayOutEntityLook extends PacketPlayOutEntity {
		public PacketPlayOutEntityLook(int id, byte yaw, byte pitch, boolean onGround) {
			super(id);
		}
	}
}
