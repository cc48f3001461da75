// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.world.entity.EntityAreaEffectCloud): only the members the plug-in calls.
package net.minecraft.world.entity;

import net.minecraft.core.particles.ParticleParam;
import net.minecraft.world.level.World;

public class EntityAreaEffectCloud extends Entity {

    private float radius;
    private float radiusOnUse;
    private float radiusPerTick;
    private int duration;
    private ParticleParam particle;

    public EntityAreaEffectCloud(World world, double x, double y, double z) {
        super(EntityTypes.AREA_EFFECT_CLOUD, world);
        e(x, y, z);
    }

    /** Sets the radius. */
    public void a(float radius) {
        this.radius = radius;
        ai().markDirty();
    }

    /** Sets the radius change on use. */
    public void b(float radiusOnUse) {
        this.radiusOnUse = radiusOnUse;
    }

    /** Sets the radius change per tick. */
    public void c(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    /** Sets the duration in ticks. */
    public void b(int duration) {
        this.duration = duration;
    }

    /** Sets the particle. */
    public void a(ParticleParam particle) {
        this.particle = particle;
        ai().markDirty();
    }
}
