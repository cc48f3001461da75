// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.damagesource.DamageSource): a cause of damage.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {

    private final String name;
    private final Entity entity;

    public DamageSource(String name, Entity entity) {
        this.name = name;
        this.entity = entity;
    }

    /** Damage by a player's attack. */
    public static DamageSource playerAttack(Entity player) {
        return new DamageSource("player", player);
    }

    /** The entity that dealt the damage, or null. */
    public Entity getEntity() {
        return entity;
    }
}
