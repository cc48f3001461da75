// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayInSteerVehicle): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class PacketPlayInSteerVehicle {
	private final float a, b;
	private final boolean c, d;

	public PacketPlayInSteerVehicle(float side, float forward, boolean jump, boolean sneak) {
		a = side;
		b = forward;
		c = jump;
		d = sneak;
	}

	public float b() {
		return a;
	}

	public float c() {
		return b;
	}

	public boolean d() {
		return c;
	}

	public boolean e() {
		return d;
	}

	@Override
	public String toString() {
		return "PacketPlayInSteerVehicle";
	}
}
