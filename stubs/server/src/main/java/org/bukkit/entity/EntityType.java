// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): only the members this plug-in calls.
package org.bukkit.entity;

public enum EntityType {
	PLAYER(0.6f, 1.8f), ZOMBIE(0.6f, 1.95f), PIG(0.9f, 0.9f), ARMOR_STAND(0.5f, 1.975f), AREA_EFFECT_CLOUD(6f, 0.5f), MAGMA_CUBE(0.52f, 0.52f), SLIME(0.52f, 0.52f), PHANTOM(0.9f, 0.5f), TURTLE(1.2f, 0.4f);

	private final float width;
	private final float height;

	EntityType(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() { return width; }

	public float getHeight() { return height; }
}
