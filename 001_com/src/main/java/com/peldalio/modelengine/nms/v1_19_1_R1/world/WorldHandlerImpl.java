/*
 * Performs ray traces and entity lookups directly on the server world handle. asyncRayTrace traces
 * blocks first, then traces entities only up to the block hit distance, and returns whichever hit
 * is nearer. The entity trace collects candidates inside a box swept along the ray, then tests
 * each one against either an oriented sub-hitbox from the model ticker or the entity's own
 * bounding box. A static initializer looks up a WorldServer method by reflection; when one is
 * found, getEntityGetter and addNewEntity go through it, otherwise they fall back to world.P.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.world;

import com.google.common.collect.Lists;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.world.WorldHandler;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;

import io.papermc.paper.chunk.system.entity.EntityLookup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.boss.EntityComplexPart;
import net.minecraft.world.entity.boss.enderdragon.EntityEnderDragon;
import net.minecraft.world.level.RayTrace;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.MovingObjectPositionBlock;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R1.CraftFluidCollisionMode;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R1.util.CraftRayTraceResult;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class WorldHandlerImpl implements WorldHandler {
    /**
     * Set at most once, in the static block; while it stays null, both static helpers use the
     * world.P path.
     */
    private static Method entityGetter;
    static {
        for (Method m : WorldServer.class.getMethods()) {
            // Skips methods declared to return the exact interface, so only a method with a
            // narrower return type matches; the first such method in getMethods order is taken.
            if (LevelEntityGetter.class.isAssignableFrom(m.getReturnType()) && m.getReturnType() != LevelEntityGetter.class) {
                entityGetter = m;
                break;
            }
        }
    }

    @Override
    public RayTraceResult asyncRayTrace(Location loc, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks, double raySize, Predicate<Entity> filter) {
        RayTraceResult block = asyncRayTraceBlocks(loc, direction, maxDistance, fluidCollisionMode, ignorePassableBlocks);
        Vector start = null;
        // With no block hit, entities are searched over the full maxDistance.
        double rayLength = maxDistance;
        if (block != null) {
            start = loc.toVector();
            // Example: start (0,0,0) and a block hit at (3,4,0) give distanceSquared 25, so
            // rayLength is 5 and the entity search stops 5 blocks out.
            rayLength = TMath.fastSqrt(start.distanceSquared(block.getHitPosition()));
        }
        RayTraceResult entity = asyncRayTraceEntities(loc, direction, rayLength, raySize, filter);
        if (block == null) {
            return entity;
        }
        if (entity == null) {
            return block;
        }
        // The entity wins only when it is strictly nearer than the block hit; on a tie the block
        // result is returned.
        return start.distanceSquared(entity.getHitPosition()) < rayLength * rayLength ? entity : block;
    }

    private RayTraceResult asyncRayTraceBlocks(Location loc, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        // Returns null for a negative distance or a location with no world, which asyncRayTrace
        // treats as no block hit.
        if (maxDistance < 0 || loc.getWorld() == null)
            return null;

        WorldServer world = ((CraftWorld)loc.getWorld()).getHandle();
        // Despite its name, start is the offset from the origin to the end point; normalizing
        // first makes the ray exactly maxDistance long whatever the length of direction.
        Vector start = direction.clone().normalize().multiply(maxDistance);

        Vec3D startVec = new Vec3D(loc.getX(), loc.getY(), loc.getZ());
        Vec3D endVec = new Vec3D(loc.getX() + start.getX(), loc.getY() + start.getY(), loc.getZ() + start.getZ());

        RayTrace rayTrace = new RayTrace(
                startVec, endVec,
                ignorePassableBlocks ? RayTrace.BlockCollisionOption.a : RayTrace.BlockCollisionOption.b,
                CraftFluidCollisionMode.toNMS(fluidCollisionMode),
                (net.minecraft.world.entity.Entity) null
        );
        MovingObjectPositionBlock blockOp = world.a(rayTrace);

        return CraftRayTraceResult.fromNMS(loc.getWorld(), blockOp);
    }

    private RayTraceResult asyncRayTraceEntities(Location loc, Vector direction, double maxDistance, double raySize, Predicate<Entity> filter) {
        if (maxDistance < 0 || loc.getWorld() == null)
            return null;

        WorldServer world = ((CraftWorld)loc.getWorld()).getHandle();
        Vector start = loc.toVector();
        // Example: start (0,0,0), dir (10,0,0) and raySize 0.5 give a search box from
        // (-0.5,-0.5,-0.5) to (10.5,0.5,0.5), covering the whole widened ray.
        Vector dir = direction.clone().normalize().multiply(maxDistance);
        Collection<Entity> entities = asyncGetNearbyEntities(world, BoundingBox.of(start, start).expandDirectional(dir).expand(raySize), filter);

        Entity nearestHitEntity = null;
        RayTraceResult nearestHitResult = null;
        double nearestDistanceSq = Double.MAX_VALUE;

        for (Entity entity : entities) {
            // An entity that is an OBB sub-hitbox bone is tested only against its oriented box; if
            // that box has no instance, the entity is skipped and its axis-aligned box is not
            // tried.
            SubHitbox subHitboxBone = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.getUniqueId());
            RayTraceResult hitResult;
            if (subHitboxBone != null && subHitboxBone.isOBB()) {
                OrientedBoundingBox obbInstance = subHitboxBone.getSubHitboxEntity().getObbInstance();
                if (obbInstance == null) continue;
                hitResult = obbInstance.rayTrace(start, direction, maxDistance, box -> box.expand(raySize));
            } else
                hitResult = entity.getBoundingBox().expand(raySize).rayTrace(start, direction, maxDistance);
            if (hitResult != null) {
                double distanceSq = start.distanceSquared(hitResult.getHitPosition());
                // The strict comparison keeps the first entity found when two hits are equally far
                // away.
                if (distanceSq < nearestDistanceSq) {
                    nearestDistanceSq = distanceSq;
                    nearestHitResult = hitResult;
                    nearestHitEntity = entity;
                }
            }
        }
        // Builds a new result that pairs the chosen entity with the nearest hit's position and
        // face.
        return nearestHitEntity == null ? null : new RayTraceResult(nearestHitResult.getHitPosition(), nearestHitEntity, nearestHitResult.getHitBlockFace());
    }

    private Collection<Entity> asyncGetNearbyEntities(WorldServer world, BoundingBox boundingBox, Predicate<Entity> filter) {
        // Collects with an accept-all predicate; the caller's filter is applied afterwards, to the
        // Bukkit entities.
        List<net.minecraft.world.entity.Entity> hits = asyncGetEntities(world, new AxisAlignedBB(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ(), boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMaxZ()), (entity) -> true);
        List<Entity> entities = new ArrayList<>(hits.size());

        for (net.minecraft.world.entity.Entity hit : hits) {
            CraftEntity entityHit = hit.getBukkitEntity();
            // A null filter accepts every entity.
            if (filter != null && !filter.test(entityHit)) continue;
            entities.add(entityHit);
        }

        return entities;
    }

    private List<net.minecraft.world.entity.Entity> asyncGetEntities(WorldServer world, AxisAlignedBB boundingBox, Predicate<? super net.minecraft.world.entity.Entity> predicate) {
        ArrayList arraylist = Lists.newArrayList();

        // A ConcurrentModificationException is ignored silently and any other throwable is
        // printed; in both cases the entities gathered so far are returned.
        try {
            getEntityGetter(world).a(boundingBox, (entity) -> {
                if (entity != null && predicate.test(entity)) {
                    arraylist.add(entity);
                }
                // Ender dragon parts are added in addition to the dragon itself, and each part is
                // checked against the same predicate.
                if(entity instanceof EntityEnderDragon enderDragon)
                    for(EntityComplexPart part : enderDragon.t())
                        if(predicate.test(part))
                            arraylist.add(part);
            });
        } catch (ConcurrentModificationException ex) {
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return arraylist;
    }

    public static LevelEntityGetter<net.minecraft.world.entity.Entity> getEntityGetter(WorldServer world) {
        // Used when the static lookup found no matching method.
        if (entityGetter == null)
            return world.P.d();
        else
            try {
                // Any failure of the reflective call returns null; asyncGetEntities then hits the
                // Throwable catch and returns an empty list.
                return (LevelEntityGetter<net.minecraft.world.entity.Entity>) entityGetter.invoke(world);
            } catch (Throwable ignored) {
                return null;
            }
    }

    public static void addNewEntity(WorldServer world, net.minecraft.world.entity.Entity entity) {
        // When a reflective getter exists, its result is cast to Paper's EntityLookup, and the
        // entity is registered through that object instead of world.P.
        if(entityGetter == null)
            world.P.a(entity);
        else
            ((EntityLookup) getEntityGetter(world)).addNewEntity(entity);
    }
}
