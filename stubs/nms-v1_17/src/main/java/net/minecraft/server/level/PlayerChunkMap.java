// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.server.level.PlayerChunkMap): the entity trackers (G, by
// entity id). A tracker keeps the connections of the players who see its entity (f): on each tick players within its range (d,
// in blocks) are added and sent the entity's spawn packet, players beyond it are removed and sent its destroy packet.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

public class PlayerChunkMap {

    public final Int2ObjectMap<EntityTracker> G = new Int2ObjectLinkedOpenHashMap<>();

    public void addEntity(Entity entity) {
        G.putIfAbsent(entity.getId(), new EntityTracker(entity, entity.getEntityType().getTrackingRange()));
    }

    public void removeEntity(Entity entity) {
        EntityTracker tracker = G.remove(entity.getId());
        if (tracker != null)
            tracker.a();
        if (entity instanceof EntityPlayer player)
            for (EntityTracker other : G.values())
                other.f.remove(player.b);
    }

    /** Updates every tracker for the players of the world. */
    public void tick(List<EntityPlayer> players) {
        for (EntityTracker tracker : new ArrayList<>(G.values()))
            for (EntityPlayer player : players)
                tracker.updatePlayer(player);
    }

    public static class EntityTracker {

        private final Entity tracker;
        private int d;
        public final Set<ServerPlayerConnection> f = Collections.newSetFromMap(new IdentityHashMap<>());

        public EntityTracker(Entity entity, int range) {
            this.tracker = entity;
            this.d = range;
        }

        public void broadcast(Packet<?> packet) {
            for (ServerPlayerConnection connection : new ArrayList<>(f))
                connection.sendPacket(packet);
        }

        /** Tells every player who sees the entity that it is gone. */
        public void a() {
            for (ServerPlayerConnection connection : new ArrayList<>(f))
                connection.sendPacket(new PacketPlayOutEntityDestroy(tracker.getId()));
        }

        /** Stops showing the entity to the player. */
        public void clear(EntityPlayer player) {
            if (f.remove(player.b))
                player.b.sendPacket(new PacketPlayOutEntityDestroy(tracker.getId()));
        }

        /** Shows the entity to the player when within range, hides it when beyond. */
        public void updatePlayer(EntityPlayer player) {
            if (player == tracker)
                return;
            double dx = player.locX() - tracker.locX();
            double dz = player.locZ() - tracker.locZ();
            if (player.t == tracker.t && dx * dx + dz * dz <= (double) d * d) {
                if (f.add(player.b)) {
                    Packet<?> spawn = tracker.getPacket();
                    if (spawn != null)
                        player.b.sendPacket(spawn);
                }
            } else {
                clear(player);
            }
        }
    }
}
