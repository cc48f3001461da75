// Stand-in for the 1.14 server internals (net.minecraft.server.v1_14_R1.EntityHuman): only the members this plug-in calls.
package net.minecraft.server.v1_14_R1;

public class EntityHuman extends EntityLiving {
	public EntityHuman(EntityTypes<? extends EntityHuman> type, World world) {
		super(type, world);
	}

	/** A bare-handed hit: the target's own damage, from this player's attack. */
	public void attack(Entity target) {
		target.damageEntity(DamageSource.playerAttack(this), 1);
	}

	/** A right click on the entity: its own handling of it. */
	public void a(Entity entity, EnumHand hand) {
		entity.b(this, hand);
	}
}
