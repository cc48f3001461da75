// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PlayerChunkMap): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** For each entity of a world, the players shown it: here every player of the world, however far. */
public class PlayerChunkMap {
	public final Int2ObjectMap<PlayerChunkMap.EntityTracker> trackedEntities = new Int2ObjectOpenHashMap<>();

	public class EntityTracker {
		private final Entity tracker;
		private int trackingDistance;
		public final Set<EntityPlayer> trackedPlayers = new HashSet<>();
		/** Paper's own record of the players shown the entity; a Spigot server has none, and the stand-in never reads it. */
		public final Map<EntityPlayer, Boolean> trackedPlayerMap = new HashMap<>();

		public EntityTracker(Entity tracker) {
			this.tracker = tracker;
		}

		public void broadcast(Packet<?> packet) {
			for (EntityPlayer player : trackedPlayers)
				player.playerConnection.sendPacket(packet);
		}

		/** Hides the entity from every player shown it. */
		public void a() {
			broadcast(new PacketPlayOutEntityDestroy(tracker.getId()));
		}

		/** Shows the entity to the players not shown it yet, and forgets those gone. */
		void track(List<EntityPlayer> players) {
			trackedPlayers.retainAll(players);
			for (EntityPlayer player : players)
				if (player != tracker && trackedPlayers.add(player)) {
					Packet<?> spawn = tracker.P();
					if (spawn != null)
						player.playerConnection.sendPacket(spawn);
				}
		}
	}
}
