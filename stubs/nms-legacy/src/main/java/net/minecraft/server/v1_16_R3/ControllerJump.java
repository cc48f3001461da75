// Stand-in for the server internals (net.minecraft.server.v1_16_R3.ControllerJump): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class ControllerJump {
	private final EntityLiving entity;
	private boolean jump;

	public ControllerJump(EntityInsentient entity) {
		this.entity = entity;
	}

	public void jump() {
		jump = true;
	}

	/** Tick: hands a requested jump to the entity. */
	public void b() {
		entity.jumping = jump;
		jump = false;
	}
}
