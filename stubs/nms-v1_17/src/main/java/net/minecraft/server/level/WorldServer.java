// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.server.level.WorldServer): a world's entities (G, read by
// name) and trackers. A tick runs every entity's tick, then updates the trackers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.World;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class WorldServer extends World {

    private final PersistentEntitySectionManager<Entity> G = new PersistentEntitySectionManager<>(Entity::getId);
    private final ChunkProviderServer chunkProvider = new ChunkProviderServer();
    private final CraftWorld world;

    public WorldServer(CraftWorld world) {
        this.world = world;
    }

    @Override
    public CraftWorld getWorld() {
        return world;
    }

    public ChunkProviderServer getChunkProvider() {
        return chunkProvider;
    }

    @Override
    public boolean addEntity(Entity entity, CreatureSpawnEvent.SpawnReason reason) {
        if (entity.isRemoved() || !G.add(entity))
            return false;
        entity.t = this;
        chunkProvider.a.addEntity(entity);
        world.entityAdded(entity);
        return true;
    }

    /** Called by an entity that is removed. */
    public void removeEntity(Entity entity) {
        chunkProvider.a.removeEntity(entity);
        G.remove(entity);
        world.entityRemoved(entity);
    }

    public Entity getEntity(int id) {
        return G.d().a(id);
    }

    public List<EntityPlayer> getPlayers() {
        List<EntityPlayer> players = new ArrayList<>();
        for (Entity entity : G.all())
            if (entity instanceof EntityPlayer player)
                players.add(player);
        return players;
    }

    /**
     * A tick here only ticks entities and then updates trackers; the server's world tick also runs
     * time, weather, chunks, block ticks and more.
     */
    public void tick() {
        for (Entity entity : G.all())
            if (!entity.isRemoved())
                entity.tick();
        chunkProvider.a.tick(getPlayers());
    }
}
