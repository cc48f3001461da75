// Stand-in for the server internals (net.minecraft.server.v1_16_R3.ControllerMove): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

/** Where a mob wants to go; the stand-in keeps the wish and does not walk it there. */
public class ControllerMove {
	protected final EntityInsentient a;
	protected double b, c, d;
	protected double e;
	protected float strafeForward, strafeRight;
	protected ControllerMove.Operation h = ControllerMove.Operation.WAIT;

	public ControllerMove(EntityInsentient entity) {
		this.a = entity;
	}

	/** Whether it is moving to a wanted position. */
	public boolean b() {
		return h == ControllerMove.Operation.MOVE_TO;
	}

	/** Speed. */
	public double c() {
		return e;
	}

	public void a(double x, double y, double z, double speed) {
		b = x;
		c = y;
		d = z;
		e = speed;
		if (h != ControllerMove.Operation.JUMPING)
			h = ControllerMove.Operation.MOVE_TO;
	}

	public void a(float forward, float strafe) {
		strafeForward = forward;
		strafeRight = strafe;
		h = ControllerMove.Operation.STRAFE;
	}

	/** Tick: the wish is taken and the mob waits again. */
	public void a() {
		h = ControllerMove.Operation.WAIT;
	}

	public double d() {
		return b;
	}

	public double e() {
		return c;
	}

	public double f() {
		return d;
	}

	public enum Operation {
		WAIT, MOVE_TO, STRAFE, JUMPING
	}
}
