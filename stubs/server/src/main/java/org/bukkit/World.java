// Stand-in for the Bukkit API (org.bukkit.World): only the members this plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Unlike Bukkit's World, declares only these methods and extends none of its parent interfaces.
 */
public interface World {
	String getName();

	UUID getUID();

	List<Entity> getEntities();

	Location getSpawnLocation();

	Entity spawnEntity(Location location, EntityType type);

	Block getBlockAt(int x, int y, int z);

	Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<Entity> filter);

	RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

	<T> void spawnParticle(Particle particle, double x, double y, double z, int count, T data);
}
