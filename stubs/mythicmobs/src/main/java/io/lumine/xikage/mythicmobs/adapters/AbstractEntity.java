// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.adapters.AbstractEntity): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.adapters;

import java.util.UUID;

import org.bukkit.entity.Entity;

/**
 * A Bukkit entity as the skills see it. Two of them are equal when they wrap the same entity, so
 * targeters can gather them in sets.
 */
public class AbstractEntity {

    private final Entity entity;

    public AbstractEntity(Entity entity) {
        this.entity = entity;
    }

    public Entity getBukkitEntity() {
        return entity;
    }

    public UUID getUniqueId() {
        return entity.getUniqueId();
    }

    public AbstractLocation getLocation() {
        return new AbstractLocation(entity.getLocation());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AbstractEntity && ((AbstractEntity) o).getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return entity.getType() + " " + entity.getUniqueId();
    }
}
