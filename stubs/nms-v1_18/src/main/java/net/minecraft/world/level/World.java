// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.world.level.World): only the members the plug-in calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.event.entity.CreatureSpawnEvent;

public abstract class World {

    /** Adds the entity. */
    public boolean b(Entity entity) {
        return addFreshEntity(entity, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    public abstract boolean addFreshEntity(Entity entity, CreatureSpawnEvent.SpawnReason reason);

    public abstract CraftWorld getWorld();
}
