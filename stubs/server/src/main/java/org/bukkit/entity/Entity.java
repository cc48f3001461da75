// Stand-in for the Bukkit API (org.bukkit.entity.Entity): only the members this plug-in calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, PersistentDataHolder {
	int getEntityId();

	UUID getUniqueId();

	EntityType getType();

	Location getLocation();

	World getWorld();

	Vector getVelocity();

	void setVelocity(Vector velocity);

	double getWidth();

	double getHeight();

	BoundingBox getBoundingBox();

	boolean isOnGround();

	List<Entity> getNearbyEntities(double x, double y, double z);

	List<Entity> getPassengers();

	boolean addPassenger(Entity passenger);

	boolean removePassenger(Entity passenger);

	Entity getVehicle();

	String getCustomName();

	void setCustomName(String name);

	boolean isCustomNameVisible();

	void setCustomNameVisible(boolean flag);

	boolean hasGravity();

	void setGravity(boolean gravity);

	boolean isInvulnerable();

	boolean isDead();

	void remove();
}
