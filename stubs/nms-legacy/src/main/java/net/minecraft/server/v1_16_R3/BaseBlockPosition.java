// Stand-in for the server internals (net.minecraft.server.v1_16_R3.BaseBlockPosition): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class BaseBlockPosition {
	private final int x, y, z;

	public BaseBlockPosition(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}
}
