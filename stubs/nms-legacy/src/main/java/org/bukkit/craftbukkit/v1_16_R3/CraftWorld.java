// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_16_R3.CraftWorld): the world stand-in, backed by this version's server world.
package org.bukkit.craftbukkit.v1_16_R3;

import net.minecraft.server.v1_16_R3.WorldServer;
import org.bukkit.craftbukkit.StandInWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.entity.Entity;

public class CraftWorld extends StandInWorld {
	/**
	 * Here the Bukkit world creates its server world, while CraftBukkit does the reverse.
	 */
	private final WorldServer world = new WorldServer(this);

	public CraftWorld(String name) {
		super(name);
	}

	public WorldServer getHandle() {
		return world;
	}

	@Override
	public void addEntity(Entity entity) {
		super.addEntity(entity);
		world.register(((CraftEntity) entity).getHandle());
	}

	@Override
	public void removeEntity(Entity entity) {
		super.removeEntity(entity);
		world.unregister(((CraftEntity) entity).getHandle());
	}
}
