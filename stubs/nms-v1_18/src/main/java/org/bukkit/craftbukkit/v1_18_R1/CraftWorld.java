// Stand-in for CraftBukkit 1.18.1 (org.bukkit.craftbukkit.v1_18_R1.CraftWorld): the Bukkit world over a server world (getHandle()).
// Entities added or removed on either side are added or removed on the other.
package org.bukkit.craftbukkit.v1_18_R1;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;

import org.bukkit.craftbukkit.StandInWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class CraftWorld extends StandInWorld {

    private final WorldServer handle = new WorldServer(this);

    public CraftWorld(String name) {
        super(name);
    }

    public WorldServer getHandle() {
        return handle;
    }

    @Override
    public void addEntity(org.bukkit.entity.Entity entity) {
        handle.addFreshEntity(((CraftEntity) entity).getHandle(), CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    @Override
    public void removeEntity(org.bukkit.entity.Entity entity) {
        Entity nms = ((CraftEntity) entity).getHandle();
        if (nms.do_())
            super.removeEntity(entity);
        else
            nms.a(Entity.RemovalReason.b);
    }

    /** Called by the server world once it holds the entity. */
    public void entityAdded(Entity entity) {
        super.addEntity(entity.getBukkitEntity());
    }

    /** Called by the server world once the entity is gone. */
    public void entityRemoved(Entity entity) {
        super.removeEntity(entity.getBukkitEntity());
    }
}
