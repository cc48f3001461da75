// Stand-in for the 1.16.4-1.16.5 server internals (net.minecraft.server.v1_16_R3.EntityHuman): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class EntityHuman extends EntityLiving {
	public EntityHuman(EntityTypes<? extends EntityHuman> type, World world) {
		super(type, world);
	}

	/** A bare-handed hit. */
	public void attack(Entity target) {
		target.damageEntity(DamageSource.GENERIC, 1);
	}
}
