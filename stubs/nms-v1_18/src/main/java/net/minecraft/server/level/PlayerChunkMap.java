// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.server.level.PlayerChunkMap): the entity trackers (I, by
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

    public final Int2ObjectMap<EntityTracker> I = new Int2ObjectLinkedOpenHashMap<>();

    public void addEntity(Entity entity) {
        I.putIfAbsent(entity.ae(), new EntityTracker(entity, entity.getEntityType().getTrackingRange()));
    }

    public void removeEntity(Entity entity) {
        EntityTracker tracker = I.remove(entity.ae());
        if (tracker != null)
            tracker.a();
        if (entity instanceof EntityPlayer player)
            for (EntityTracker other : I.values())
                other.f.remove(player.b);
    }

    /** Updates every tracker for the players of the world. */
    public void tick(List<EntityPlayer> players) {
        for (EntityTracker tracker : new ArrayList<>(I.values()))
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

        /** Sends the packet to every player who sees the entity. */
        public void a(Packet<?> packet) {
            for (ServerPlayerConnection connection : new ArrayList<>(f))
                connection.a(packet);
        }

        /** Tells every player who sees the entity that it is gone. */
        public void a() {
            for (ServerPlayerConnection connection : new ArrayList<>(f))
                connection.a(new PacketPlayOutEntityDestroy(tracker.ae()));
        }

        /** Stops showing the entity to the player. */
        public void clear(EntityPlayer player) {
            if (f.remove(player.b))
                player.b.a(new PacketPlayOutEntityDestroy(tracker.ae()));
        }

        /** Shows the entity to the player when within range, hides it when beyond. */
        public void updatePlayer(EntityPlayer player) {
            if (player == tracker)
                return;
            double dx = player.dc() - tracker.dc();
            double dz = player.di() - tracker.di();
            if (player.t == tracker.t && dx * dx + dz * dz <= (double) d * d) {
                if (f.add(player.b)) {
                    Packet<?> spawn = tracker.S();
                    if (spawn != null)
                        player.b.a(spawn);
                }
            } else {
                clear(player);
            }
        }
    }
}
