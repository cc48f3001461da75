// Stand-in for CraftBukkit's world (org.bukkit.craftbukkit.CraftWorld): a generic world that holds entities and the
// blocks set in it, each a full cube, air everywhere else; a version's CraftWorld may extend it.
package org.bukkit.craftbukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Keeps entities and placed blocks in memory, each block a full cube with air elsewhere; spawn is
 * always at 0, 0, 0, and particles are printed rather than sent to players as packets, with their
 * data argument ignored.
 */
public class StandInWorld implements World {
	private final String name;
	private final UUID uid;
	private final List<Entity> entities = new CopyOnWriteArrayList<>();
	private final Map<BlockPosition, Material> blocks = new HashMap<>();

	private record BlockPosition(int x, int y, int z) {
	}

	public StandInWorld(String name) {
		this.name = name;
		this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getName() { return name; }

	@Override
	public UUID getUID() { return uid; }

	@Override
	public List<Entity> getEntities() { return new ArrayList<>(entities); }

	@Override
	public Location getSpawnLocation() { return new Location(this, 0, 0, 0); }

	@Override
	public Entity spawnEntity(Location location, EntityType type) {
		Location at = location.clone();
		at.setWorld(this);
		return ((StandInServer) Bukkit.getServer()).spawn(type, at);
	}

	public void addEntity(Entity entity) { entities.add(entity); }

	public void removeEntity(Entity entity) { entities.remove(entity); }

	/** Sets a block; air removes it. */
	public void setBlock(int x, int y, int z, Material material) {
		if (material == Material.AIR) blocks.remove(new BlockPosition(x, y, z));
		else blocks.put(new BlockPosition(x, y, z), material);
	}

	@Override
	public Block getBlockAt(int x, int y, int z) {
		Material type = blocks.getOrDefault(new BlockPosition(x, y, z), Material.AIR);
		return () -> type;
	}

	@Override
	public Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<Entity> filter) {
		List<Entity> found = new ArrayList<>();
		for (Entity entity : entities)
			if (entity.getBoundingBox().overlaps(boundingBox) && (filter == null || filter.test(entity))) found.add(entity);
		return found;
	}

	/** The nearest block face the ray enters within maxDistance, or null (the world has no fluids or passable blocks). */
	@Override
	public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
		Vector from = start.toVector();
		RayTraceResult nearest = null;
		// Every stored block counts as a full cube and both fluidCollisionMode and
		// ignorePassableBlocks are ignored, while Bukkit traces each block's real collision shape.
		for (BlockPosition at : blocks.keySet()) {
			RayTraceResult hit = new BoundingBox(at.x(), at.y(), at.z(), at.x() + 1, at.y() + 1, at.z() + 1).rayTrace(from, direction, maxDistance);
			if (hit != null && (nearest == null || hit.getHitPosition().distanceSquared(from) < nearest.getHitPosition().distanceSquared(from))) nearest = hit;
		}
		return nearest;
	}

	/** The particle packet every player would get, printed once. */
	@Override
	public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, T data) {
		System.out.println("[particle] " + particle + " " + x + " " + y + " " + z + " x" + count);
	}

	@Override
	public String toString() { return "World{" + name + "}"; }
}
