// Stand-in for the server internals (net.minecraft.server.v1_16_R3.ControllerLook): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

/** Where a mob wants to look; its tick turns the head there at once. */
public class ControllerLook {
	protected final EntityInsentient a;
	protected double x, y, z;
	protected boolean looking;

	public ControllerLook(EntityInsentient entity) {
		this.a = entity;
	}

	public void a(Vec3D target) {
		a(target.x, target.y, target.z);
	}

	public void a(Entity target, float maxYaw, float maxPitch) {
		a(target.locX(), target.locY(), target.locZ(), maxYaw, maxPitch);
	}

	public void a(double x, double y, double z) {
		a(x, y, z, 10, 40);
	}

	public void a(double x, double y, double z, float maxYaw, float maxPitch) {
		this.x = x;
		this.y = y;
		this.z = z;
		looking = true;
	}

	/** Tick. */
	public void a() {
		if (looking) {
			looking = false;
			a.setHeadRotation(h());
			a.pitch = g();
		} else if (b())
			a.pitch = 0;
	}

	/** Whether the pitch goes back to level when nothing is looked at. */
	protected boolean b() {
		return true;
	}

	public boolean c() {
		return looking;
	}

	public double d() {
		return x;
	}

	public double e() {
		return y;
	}

	public double f() {
		return z;
	}

	/** Pitch toward the target. */
	protected float g() {
		double dx = x - a.locX(), dy = y - a.locY(), dz = z - a.locZ();
		return (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
	}

	/** Yaw toward the target. */
	protected float h() {
		return (float) Math.toDegrees(Math.atan2(z - a.locZ(), x - a.locX())) - 90;
	}
}
