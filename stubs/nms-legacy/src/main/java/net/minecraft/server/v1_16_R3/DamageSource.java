// Stand-in for the server internals (net.minecraft.server.v1_16_R3.DamageSource): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class DamageSource {
	public static final DamageSource GENERIC = new DamageSource(null);

	private final Entity entity;

	private DamageSource(Entity entity) {
		this.entity = entity;
	}

	/** Damage by a player's attack. */
	public static DamageSource playerAttack(EntityHuman player) {
		return new DamageSource(player);
	}

	/** The entity that dealt the damage, or null. */
	public Entity getEntity() {
		return entity;
	}
}
