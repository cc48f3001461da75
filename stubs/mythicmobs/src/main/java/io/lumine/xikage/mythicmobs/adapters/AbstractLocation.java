// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.adapters.AbstractLocation): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.adapters;

import org.bukkit.Location;

/**
 * A location as the skills see it: a copy of a Bukkit location.
 */
public class AbstractLocation {

    private final Location location;

    public AbstractLocation(Location location) {
        this.location = location.clone();
    }

    public Location toBukkit() {
        return location.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AbstractLocation && ((AbstractLocation) o).location.equals(location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%.3f,%.3f,%.3f", location.getX(), location.getY(), location.getZ());
    }
}
