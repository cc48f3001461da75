// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.EntityHuman): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

public class EntityHuman extends EntityLiving {
	public EntityHuman(EntityTypes<? extends EntityHuman> type, World world) {
		super(type, world);
	}

	/** A bare-handed hit. */
	public void attack(Entity target) {
		target.damageEntity(DamageSource.GENERIC, 1);
	}
}
