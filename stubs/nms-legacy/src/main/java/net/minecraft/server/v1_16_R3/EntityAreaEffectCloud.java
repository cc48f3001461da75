// Stand-in for the server internals (net.minecraft.server.v1_16_R3.EntityAreaEffectCloud): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

/**
 * There is no tick override here, so duration and radius never change, while the server's cloud
 * shrinks and expires.
 */
public class EntityAreaEffectCloud extends Entity {
	private float radiusOnUse, radiusPerTick;
	private int duration;

	public EntityAreaEffectCloud(World world, double x, double y, double z) {
		super(EntityTypes.AREA_EFFECT_CLOUD, world);
		setPosition(x, y, z);
	}

	public void setRadius(float radius) {
		datawatcher.set("radius", radius);
	}

	public void setRadiusOnUse(float radius) {
		radiusOnUse = radius;
	}

	public void setRadiusPerTick(float radius) {
		radiusPerTick = radius;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setParticle(ParticleParam particle) {
		datawatcher.set("particle", particle);
	}
}
