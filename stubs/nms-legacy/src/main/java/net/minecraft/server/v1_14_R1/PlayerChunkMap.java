// Stand-in for the 1.14 server internals (net.minecraft.server.v1_14_R1.PlayerChunkMap): only the members this plug-in calls.
package net.minecraft.server.v1_14_R1;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** For each entity of a world, the players shown it: here every player of the world, however far. */
public class PlayerChunkMap {
	public final Int2ObjectMap<PlayerChunkMap.EntityTracker> trackedEntities = new Int2ObjectOpenHashMap<>();

	public class EntityTracker {
		private final Entity tracker;
		private int trackingDistance;
		public final Set<EntityPlayer> trackedPlayers = new HashSet<>();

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
					Packet<?> spawn = tracker.N();
					if (spawn != null)
						player.playerConnection.sendPacket(spawn);
				}
		}
	}
}
