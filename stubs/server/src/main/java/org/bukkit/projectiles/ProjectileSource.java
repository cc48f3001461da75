// Stand-in for the Bukkit API (org.bukkit.projectiles.ProjectileSource): only the members this plug-in calls.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
