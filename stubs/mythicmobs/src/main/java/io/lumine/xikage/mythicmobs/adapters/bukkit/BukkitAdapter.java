// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.adapters.bukkit;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.AbstractLocation;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Converts between Bukkit entities and locations and the skills' own wrappers.
 */
public final class BukkitAdapter {

    private BukkitAdapter() {}

    public static Entity adapt(AbstractEntity entity) {
        return entity.getBukkitEntity();
    }

    public static AbstractEntity adapt(Entity entity) {
        return new AbstractEntity(entity);
    }

    public static Location adapt(AbstractLocation location) {
        return location.toBukkit();
    }

    public static AbstractLocation adapt(Location location) {
        return new AbstractLocation(location);
    }
}
