// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.level.entity.PersistentEntitySectionManager): the
// entities of a world.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Holds entities in one id map, without the Minecraft class's chunk sections or saving.
 */
public class PersistentEntitySectionManager<T> {

    private final Int2ObjectMap<T> entities = new Int2ObjectLinkedOpenHashMap<>();
    private final ToIntFunction<T> idOf;

    public PersistentEntitySectionManager(ToIntFunction<T> idOf) {
        this.idOf = idOf;
    }

    public boolean add(T entity) {
        return entities.putIfAbsent(idOf.applyAsInt(entity), entity) == null;
    }

    public void remove(T entity) {
        entities.remove(idOf.applyAsInt(entity));
    }

    /** A snapshot of the entities. */
    public List<T> all() {
        return new ArrayList<>(entities.values());
    }

    public LevelEntityGetter<T> d() {
        return entities::get;
    }
}
