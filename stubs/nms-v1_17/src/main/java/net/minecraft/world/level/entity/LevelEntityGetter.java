// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.level.entity.LevelEntityGetter): a world's entities by id.
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {

    /** The entity with the id, or null. */
    T a(int id);
}
