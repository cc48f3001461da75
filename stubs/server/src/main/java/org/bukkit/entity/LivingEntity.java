// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity): only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, Attributable, ProjectileSource {
	double getHealth();

	void setHealth(double health);

	double getEyeHeight();

	Location getEyeLocation();

	Block getTargetBlockExact(int maxDistance);

	EntityEquipment getEquipment();

	boolean addPotionEffect(PotionEffect effect);

	void removePotionEffect(PotionEffectType type);

	void setCollidable(boolean collidable);
}
