/*
 * Runs block and entity ray traces and box queries for entities directly against a server world's
 * internal structures, for callers that may not be on the main thread. asyncRayTrace traces blocks
 * first, then cuts the entity trace off at any block hit and returns whichever hit is nearer.
 * Entity candidates come from a box swept along the ray and are gathered through the world's
 * entity getter. A static initializer uses reflection to look for a specialised getter method
 * once. getEntityGetter and addNewEntity fall back to the world's default entity manager when no
 * such method was found. Entities backed by an oriented sub-hitbox are tested against that
 * oriented box instead of their axis-aligned bounding box.
 */
package com.peldalio.modelengine.nms.v1_20_R1.world;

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
import org.bukkit.craftbukkit.v1_20_R1.CraftFluidCollisionMode;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftRayTraceResult;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class WorldHandlerImpl implements WorldHandler {

    /**
     * Stays null when WorldServer has no public method returning a subtype of LevelEntityGetter,
     * and that null selects the fallback branches in getEntityGetter and addNewEntity.
     */
    private static Method entityGetter;
    // Look up a method returning a specialised LevelEntityGetter (e.g. Paper's entity lookup), if present
    static {
        for (Method getEntityGetter : WorldServer.class.getMethods()) {
            // Only a strict subtype qualifies, so the plain LevelEntityGetter accessor is never
            // picked here.
            if (LevelEntityGetter.class.isAssignableFrom(getEntityGetter.getReturnType()) && getEntityGetter.getReturnType() != LevelEntityGetter.class) {
                entityGetter = getEntityGetter;
                break;
            }
        }
    }

    @Override
    public RayTraceResult asyncRayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks, double raySize, Predicate<Entity> filter) {

        RayTraceResult blockHit = asyncRayTraceBlocks(start, direction, maxDistance, fluidCollisionMode, ignorePassableBlocks);

        // startPos is only set when a block was hit, and it is only read in the final branch,
        // where blockHit is non-null.
        Vector startPos = null;
        // The entity search is limited to the block hit distance, so an entity behind a wall is
        // ignored. For example, with maxDistance 10 and a wall 4 blocks away, entities are only
        // searched up to 4.
        double blockHitDistance = maxDistance;
        if (blockHit != null) {
            startPos = start.toVector();
            blockHitDistance = TMath.fastSqrt(startPos.distanceSquared(blockHit.getHitPosition()));
        }

        RayTraceResult entityHit = asyncRayTraceEntities(start, direction, blockHitDistance, raySize, filter);
        if (blockHit == null) {
            return entityHit;
        } else if (entityHit == null) {
            return blockHit;
        } else {
            // The distances are compared squared, so no square root is taken. An entity hit at
            // exactly the block distance loses to the block.
            return startPos.distanceSquared(entityHit.getHitPosition()) < (blockHitDistance * blockHitDistance) ? entityHit : blockHit;
        }
    }

    private RayTraceResult asyncRayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        // A negative range produces no trace at all. asyncRayTrace can pass maxDistance through
        // unchanged, so this guard covers it.
        if (maxDistance < 0.0D) return null;
        if (start.getWorld() == null) return null;

        WorldServer nmsWorld = ((CraftWorld) start.getWorld()).getHandle();

        // The direction is cloned so the caller's vector stays unchanged, then scaled so that
        // endVec lies exactly maxDistance from the start.
        direction = direction.clone().normalize().multiply(maxDistance);
        Vec3D startVec = new Vec3D(start.getX(), start.getY(), start.getZ());
        Vec3D endVec = new Vec3D(
                start.getX() + direction.getX(),
                start.getY() + direction.getY(),
                start.getZ() + direction.getZ()
        );
        // ignorePassableBlocks chooses between the two block collision options, the Bukkit fluid
        // mode is converted to its internal form, and no entity is given as the tracer.
        RayTrace rayTrace = new RayTrace(startVec, endVec, ignorePassableBlocks ? RayTrace.BlockCollisionOption.a : RayTrace.BlockCollisionOption.b, CraftFluidCollisionMode.toNMS(fluidCollisionMode), (net.minecraft.world.entity.Entity) null);
        MovingObjectPositionBlock blockHit = nmsWorld.a(rayTrace);

        return CraftRayTraceResult.fromNMS(start.getWorld(), blockHit);
    }

    private RayTraceResult asyncRayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,  Predicate<Entity> filter) {
        if (maxDistance < 0.0D) return null;
        if (start.getWorld() == null) return null;

        WorldServer nmsWorld = ((CraftWorld) start.getWorld()).getHandle();
        Vector startPos = start.toVector();
        // dir is used only to stretch the search box; the per-entity traces below use the original
        // direction together with maxDistance.
        Vector dir = direction.clone().normalize().multiply(maxDistance);

        // The box starts as a point at the origin, is stretched along the full ray, and is padded
        // by raySize on every side. This way it contains every entity the padded ray could reach.
        BoundingBox aabb = BoundingBox.of(startPos, startPos).expandDirectional(dir).expand(raySize);
        Collection<Entity> entities = asyncGetNearbyEntities(nmsWorld, aabb, filter);

        Entity hitEntity = null;
        RayTraceResult nearestHitResult = null;
        double nearestDistanceSq = Double.MAX_VALUE;

        for (Entity entity : entities) {
            RayTraceResult hitResult;
            // The model ticker is asked, by UUID, whether this entity stands in for a model bone's
            // sub-hitbox.
            SubHitbox subHitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.getUniqueId());
            if (subHitbox != null && subHitbox.isOBB()) {
                OrientedBoundingBox obb = subHitbox.getSubHitboxEntity().getObbInstance();
                // An oriented sub-hitbox without a box instance skips the entity entirely, rather
                // than testing its plain bounding box.
                if (obb == null) continue;

                // The raySize padding is handed over as a function, so the oriented box expands
                // itself before tracing.
                hitResult = obb.rayTrace(startPos, direction, maxDistance, b -> b.expand(raySize));
            } else {
                hitResult = entity.getBoundingBox().expand(raySize).rayTrace(startPos, direction, maxDistance);
            }

            if (hitResult != null) {
                double distanceSq = startPos.distanceSquared(hitResult.getHitPosition());
                // Only a strictly nearer hit replaces the current one, so on equal distances the
                // entity met first in iteration order is kept.
                if (distanceSq < nearestDistanceSq) {
                    nearestDistanceSq = distanceSq;
                    nearestHitResult = hitResult;
                    hitEntity = entity;
                }
            }
        }

        // The result takes the position and face of the nearest hit and attaches the entity that
        // produced it.
        return hitEntity == null ? null : new RayTraceResult(nearestHitResult.getHitPosition(), hitEntity, nearestHitResult.getHitBlockFace());
    }

    private Collection<Entity> asyncGetNearbyEntities(WorldServer worldServer, BoundingBox area, Predicate<Entity> filter) {

        // Everything in the box is fetched with an accept-all predicate, and the caller's filter
        // runs afterwards on the Bukkit wrappers.
        List<net.minecraft.world.entity.Entity> entities = asyncGetEntities(worldServer, new AxisAlignedBB(
                area.getMinX(), area.getMinY(), area.getMinZ(),
                area.getMaxX(), area.getMaxY(), area.getMaxZ()
        ), e -> true);

        List<Entity> bukkitEntities = new ArrayList<>(entities.size());

        for (net.minecraft.world.entity.Entity entity : entities) {
            CraftEntity bukkitEntity = entity.getBukkitEntity();

            // A null filter accepts every entity.
            if (filter != null && !filter.test(bukkitEntity)) continue;
            bukkitEntities.add(bukkitEntity);
        }
        return bukkitEntities;
    }

    private List<net.minecraft.world.entity.Entity> asyncGetEntities(final WorldServer worldServer, final AxisAlignedBB axisAlignedBB, final Predicate<? super net.minecraft.world.entity.Entity> predicated) {
        final ArrayList list = Lists.newArrayList();
        try {
            getEntityGetter(worldServer).a(axisAlignedBB, entity -> {
                if (entity != null && predicated.test(entity)) {
                    list.add(entity);
                }
                // Ender dragon parts are collected separately, each one checked against the
                // predicate. The dragon body itself was already checked above.
                if (entity instanceof EntityEnderDragon) {
                    for (final EntityComplexPart part : ((EntityEnderDragon) entity).fV()) {
                        if (predicated.test(part)) {
                            list.add(part);
                        }
                    }
                }
            });
        } catch (ConcurrentModificationException ignored) {
        } catch (final Throwable ex) {
            ex.printStackTrace();
        }
        // If a concurrent modification interrupts the iteration, the entities gathered before it
        // are still returned; any other failure is printed and handled the same way.
        return list;
    }

    public static LevelEntityGetter<net.minecraft.world.entity.Entity> getEntityGetter(WorldServer worldServer) {
        // Without a reflected method, the world's default entity manager supplies the getter. If
        // the reflective call fails, null is returned.
        if (entityGetter == null) return worldServer.M.d();

        try {
            return (LevelEntityGetter<net.minecraft.world.entity.Entity>) entityGetter.invoke(worldServer);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void addNewEntity(WorldServer worldServer, net.minecraft.world.entity.Entity entity) {
        // With no specialised getter, the entity goes to the world's default manager. Otherwise
        // the reflected getter's result is cast to Paper's EntityLookup and the entity is added
        // through it.
        if (entityGetter == null) {
            worldServer.M.a(entity);
            return;
        }
        ((EntityLookup) getEntityGetter(worldServer)).addNewEntity(entity);
    }
}
