// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.server.level.WorldServer): a world's entities (P, read by
// name) and trackers. A tick runs every entity's tick, then updates the trackers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.World;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class WorldServer extends World {

    private final PersistentEntitySectionManager<Entity> P = new PersistentEntitySectionManager<>(Entity::ae);
    private final ChunkProviderServer chunkProvider = new ChunkProviderServer();
    private final CraftWorld world;

    public WorldServer(CraftWorld world) {
        this.world = world;
    }

    @Override
    public CraftWorld getWorld() {
        return world;
    }

    /** The chunk source. */
    public ChunkProviderServer k() {
        return chunkProvider;
    }

    /**
     * The spawn reason is ignored and no spawn event fires, unlike CraftBukkit.
     */
    @Override
    public boolean addFreshEntity(Entity entity, CreatureSpawnEvent.SpawnReason reason) {
        if (entity.do_() || !P.add(entity))
            return false;
        entity.t = this;
        chunkProvider.a.addEntity(entity);
        world.entityAdded(entity);
        return true;
    }

    /** Called by an entity that is removed. */
    public void removeEntity(Entity entity) {
        chunkProvider.a.removeEntity(entity);
        P.remove(entity);
        world.entityRemoved(entity);
    }

    public Entity getEntity(int id) {
        return P.d().a(id);
    }

    public List<EntityPlayer> getPlayers() {
        List<EntityPlayer> players = new ArrayList<>();
        for (Entity entity : P.all())
            if (entity instanceof EntityPlayer player)
                players.add(player);
        return players;
    }

    /**
     * Unlike the server's tick, only entity ticks and tracker updates run here.
     */
    public void tick() {
        for (Entity entity : P.all())
            if (!entity.do_())
                entity.k();
        chunkProvider.a.tick(getPlayers());
    }
}
