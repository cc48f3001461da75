// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.world.level.World): only the members the plug-in calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.event.entity.CreatureSpawnEvent;

public abstract class World {

    public boolean addEntity(Entity entity) {
        return addEntity(entity, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    public abstract boolean addEntity(Entity entity, CreatureSpawnEvent.SpawnReason reason);

    public abstract CraftWorld getWorld();
}
