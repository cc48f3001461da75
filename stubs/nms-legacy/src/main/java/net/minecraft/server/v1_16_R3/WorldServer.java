// Stand-in for the server internals (net.minecraft.server.v1_16_R3.WorldServer): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;

public class WorldServer extends World {
	private final ChunkProviderServer chunkProvider = new ChunkProviderServer();

	public WorldServer(CraftWorld world) {
		super(world);
	}

	public ChunkProviderServer getChunkProvider() {
		return chunkProvider;
	}

	@Override
	public void register(Entity entity) {
		super.register(entity);
		chunkProvider.playerChunkMap.trackedEntities.put(entity.getId(), chunkProvider.playerChunkMap.new EntityTracker(entity));
	}

	@Override
	public void unregister(Entity entity) {
		super.unregister(entity);
		PlayerChunkMap.EntityTracker tracker = chunkProvider.playerChunkMap.trackedEntities.remove(entity.getId());
		if (tracker != null)
			tracker.a();
		for (PlayerChunkMap.EntityTracker other : chunkProvider.playerChunkMap.trackedEntities.values())
			other.trackedPlayers.remove(entity);
	}

	/** One tick: the entities tick, the dead leave, and every tracker shows its entity to the players of this world. */
	public void doTick() {
		for (Entity entity : new ArrayList<>(entities)) {
			entity.tick();
			if (entity.dead)
				entity.getBukkitEntity().remove();
		}
		List<EntityPlayer> players = new ArrayList<>();
		for (Entity entity : entities)
			if (entity instanceof EntityPlayer player)
				players.add(player);
		for (PlayerChunkMap.EntityTracker tracker : chunkProvider.playerChunkMap.trackedEntities.values())
			tracker.track(players);
	}
}
