// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.world.entity.EntityAreaEffectCloud): only the members the plug-in calls.
package net.minecraft.world.entity;

import net.minecraft.core.particles.ParticleParam;
import net.minecraft.world.level.World;

/**
 * Has no tick of its own here, so duration and the radius change per tick never act, unlike the
 * server's cloud, which shrinks and expires.
 */
public class EntityAreaEffectCloud extends Entity {

    private float radius;
    private float radiusOnUse;
    private float radiusPerTick;
    private int duration;
    private ParticleParam particle;

    public EntityAreaEffectCloud(World world, double x, double y, double z) {
        super(EntityTypes.AREA_EFFECT_CLOUD, world);
        setPosition(x, y, z);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        getDataWatcher().markDirty();
    }

    public void setRadiusOnUse(float radiusOnUse) {
        this.radiusOnUse = radiusOnUse;
    }

    public void setRadiusPerTick(float radiusPerTick) {
        this.radiusPerTick = radiusPerTick;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setParticle(ParticleParam particle) {
        this.particle = particle;
        getDataWatcher().markDirty();
    }
}
