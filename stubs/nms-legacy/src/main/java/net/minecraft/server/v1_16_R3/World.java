// Stand-in for the server internals (net.minecraft.server.v1_16_R3.World): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class World {
	private final CraftWorld world;
	protected final List<Entity> entities = new ArrayList<>();

	public World(CraftWorld world) {
		this.world = world;
	}

	public CraftWorld getWorld() {
		return world;
	}

	/** The entity joins the world, on the Bukkit side too. */
	public boolean addEntity(Entity entity) {
		return addEntity(entity, CreatureSpawnEvent.SpawnReason.DEFAULT);
	}

	public boolean addEntity(Entity entity, CreatureSpawnEvent.SpawnReason reason) {
		world.addEntity(entity.getBukkitEntity());
		return true;
	}

	/** Takes in an entity that joined the Bukkit world. */
	public void register(Entity entity) {
		entity.world = this;
		entities.add(entity);
	}

	/** Lets go of an entity that left the Bukkit world. */
	public void unregister(Entity entity) {
		entity.dead = true;
		entities.remove(entity);
	}

	public Entity getEntity(int id) {
		for (Entity entity : entities)
			if (entity.getId() == id)
				return entity;
		return null;
	}
}
