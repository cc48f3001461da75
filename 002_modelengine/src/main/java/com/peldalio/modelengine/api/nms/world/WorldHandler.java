/*
 * Declares a single ray trace from a start location along a direction up to a maximum distance,
 * taking fluid handling, passable-block skipping, a ray size and an entity filter, and returning
 * Bukkit's RayTraceResult.
 */
package com.peldalio.modelengine.api.nms.world;

import java.util.function.Predicate;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface WorldHandler {
    RayTraceResult asyncRayTrace(Location start, Vector direction, double maxDistance,
                                 FluidCollisionMode fluidCollisionMode,
                                 boolean ignorePassableBlocks, double raySize, Predicate<Entity> filter);
}
