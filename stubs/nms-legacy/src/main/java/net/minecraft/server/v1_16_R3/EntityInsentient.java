// Stand-in for the server internals (net.minecraft.server.v1_16_R3.EntityInsentient): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

/** A mob: it turns and walks through its controllers, which run each tick. */
public class EntityInsentient extends EntityLiving {
	private ControllerLook lookController;
	private ControllerMove moveController;
	private final ControllerJump jumpController;
	private Navigation navigation;
	public final PathfinderGoalSelector goalSelector = new PathfinderGoalSelector();

	public EntityInsentient(EntityTypes<? extends EntityInsentient> type, World world) {
		super(type, world);
		lookController = new ControllerLook(this);
		moveController = new ControllerMove(this);
		jumpController = new ControllerJump(this);
		navigation = new Navigation(this, world);
	}

	public ControllerLook getControllerLook() {
		return lookController;
	}

	public ControllerMove getControllerMove() {
		return moveController;
	}

	public ControllerJump getControllerJump() {
		return jumpController;
	}

	public Navigation getNavigation() {
		return navigation;
	}

	/** Whether the mob stands on ground of the given kind; the stand-in world has none. */
	public boolean b(PathType type) {
		return false;
	}

	/** A tick runs the controllers, then moves the mob by its motion and slows that as on ground (x and z by 0.546, y by 0.98); no
	 * gravity pulls, as the world has no ground to fall to. */
	@Override
	public void tick() {
		super.tick();
		moveController.a();
		lookController.a();
		jumpController.b();
		Vec3D mot = getMot();
		move(EnumMoveType.SELF, mot);
		setMot(mot.x * 0.546, mot.y * 0.98, mot.z * 0.546);
	}
}
