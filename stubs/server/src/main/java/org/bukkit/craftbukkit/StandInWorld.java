// Stand-in for CraftBukkit's world (org.bukkit.craftbukkit.CraftWorld): a generic world that holds entities and no
// blocks but air; a version's CraftWorld may extend it.
package org.bukkit.craftbukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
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

public class StandInWorld implements World {
	private final String name;
	private final UUID uid;
	private final List<Entity> entities = new CopyOnWriteArrayList<>();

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

	@Override
	public Block getBlockAt(int x, int y, int z) { return () -> Material.AIR; }

	@Override
	public Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<Entity> filter) {
		List<Entity> found = new ArrayList<>();
		for (Entity entity : entities)
			if (entity.getBoundingBox().overlaps(boundingBox) && (filter == null || filter.test(entity))) found.add(entity);
		return found;
	}

	/** No block but air: a ray never hits one. */
	@Override
	public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
		return null;
	}

	/** The particle packet every player would get, printed once. */
	@Override
	public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, T data) {
		System.out.println("[particle] " + particle + " " + x + " " + y + " " + z + " x" + count);
	}

	@Override
	public String toString() { return "World{" + name + "}"; }
}
