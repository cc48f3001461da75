/*
 * Ray traces against blocks and entities from a Location by calling the server world directly, and
 * looks up or adds entities through the world's entity getter. asyncRayTrace traces blocks first,
 * then limits the entity trace to the block hit distance and returns whichever hit is nearer. The
 * entity trace gathers candidates in a broad box through asyncGetNearbyEntities and
 * asyncGetEntities, then tests each one against its box. The entity getter method is found once by
 * reflection and shared by all instances; if none is found, the world's field L is used instead.
 */
package com.peldalio.modelengine.nms.v1_19_R3.world;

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
import org.bukkit.craftbukkit.v1_19_R3.CraftFluidCollisionMode;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftRayTraceResult;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class WorldHandlerImpl implements WorldHandler {

    /**
     * Set only by the static initializer and left null when no method matches; getEntityGetter and
     * addNewEntity branch on it.
     */
    private static Method entityGetter;

    static {
        for (Method m : WorldServer.class.getMethods()) {
            // Only a method whose return type is a strict subtype of LevelEntityGetter is taken.
            // Since getMethods order is unspecified, the choice among several matches is not
            // fixed.
            if (LevelEntityGetter.class.isAssignableFrom(m.getReturnType()) && m.getReturnType() != LevelEntityGetter.class) {
                entityGetter = m;
                break;
            }
        }
    }

    @Override
    public RayTraceResult asyncRayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidMode, boolean ignorePassableBlocks, double raySize, Predicate<Entity> filter) {
        RayTraceResult blockResult = asyncRayTraceBlocks(start, direction, maxDistance, fluidMode, ignorePassableBlocks);
        Vector startPos = null;
        // With no block hit, the entity trace uses the full maxDistance. With a block hit, it
        // stops at the block, because an entity behind the block cannot be the nearer hit.
        double blockDistance = maxDistance;
        if (blockResult != null) {
            startPos = start.toVector();
            blockDistance = TMath.fastSqrt(startPos.distanceSquared(blockResult.getHitPosition()));
        }
        RayTraceResult entityResult = asyncRayTraceEntities(start, direction, blockDistance, raySize, filter);
        if (blockResult == null) {
            return entityResult;
        } else if (entityResult == null) {
            return blockResult;
        } else {
            // startPos is set here because blockResult is non-null in this branch. Comparing
            // squares avoids a second square root: with a block 6 away, an entity hit at squared
            // distance 16 beats 36 and is returned, while at exactly 36 the block wins.
            double entityDistanceSquared = startPos.distanceSquared(entityResult.getHitPosition());
            return entityDistanceSquared < blockDistance * blockDistance ? entityResult : blockResult;
        }
    }

    private RayTraceResult asyncRayTraceBlocks(Location start, Vector rotationVector, double maxDistance, FluidCollisionMode fluidMode, boolean ignorePassableBlocks) {
        if (maxDistance < 0.0D)
            return null;
        if (start.getWorld() == null)
            return null;
        WorldServer handle = ((CraftWorld) start.getWorld()).getHandle();
        // Normalising and then scaling puts the end point exactly maxDistance from start; for
        // example, direction (0, 0, 5) with maxDistance 3 gives an end point 3 along z.
        Vector vector = rotationVector.clone().normalize().multiply(maxDistance);
        Vec3D startVec3D = new Vec3D(start.getX(), start.getY(), start.getZ());
        Vec3D endVec3D = new Vec3D(start.getX() + vector.getX(), start.getY() + vector.getY(), start.getZ() + vector.getZ());
        // No entity is passed as the trace's source. Option a is used when passable blocks are
        // ignored, otherwise option b.
        RayTrace rayTrace = new RayTrace(startVec3D, endVec3D, ignorePassableBlocks ? RayTrace.BlockCollisionOption.a : RayTrace.BlockCollisionOption.b, CraftFluidCollisionMode.toNMS(fluidMode), (net.minecraft.world.entity.Entity) null);
        MovingObjectPositionBlock rayTraceBlocks = handle.a(rayTrace);
        return CraftRayTraceResult.fromNMS(start.getWorld(), rayTraceBlocks);
    }

    private RayTraceResult asyncRayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<Entity> filter) {
        if (maxDistance < 0.0D)
            return null;
        if (start.getWorld() == null)
            return null;
        WorldServer handle = ((CraftWorld) start.getWorld()).getHandle();
        Vector startPos = start.toVector();
        Vector dir = direction.clone().normalize().multiply(maxDistance);
        // Broad phase: a box from start stretched along the whole ray and widened by raySize on
        // every side, so it covers the entire widened ray.
        BoundingBox aabb = BoundingBox.of(startPos, startPos).expandDirectional(dir).expand(raySize);
        Collection<Entity> entities = asyncGetNearbyEntities(handle, aabb, filter);
        Entity nearestHitEntity = null;
        RayTraceResult nearestHitResult = null;
        double nearestDistanceSq = Double.MAX_VALUE;

        for (Entity entity : entities) {
            // An entity with an OBB sub-hitbox in the model ticker is tested against that rotated
            // box, grown by raySize through the callback, and is skipped while its box instance is
            // null. Every other entity uses its axis-aligned box grown by raySize.
            SubHitbox box = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.getUniqueId());
            RayTraceResult hitResult;

            if (box != null && box.isOBB()) {
                OrientedBoundingBox obb = box.getSubHitboxEntity().getObbInstance();
                if (obb == null)
                    continue;
                hitResult = obb.rayTrace(startPos, direction, maxDistance, b -> b.expand(raySize));
            } else {
                hitResult = entity.getBoundingBox().expand(raySize).rayTrace(startPos, direction, maxDistance);
            }

            if (hitResult != null) {
                double distanceSq = startPos.distanceSquared(hitResult.getHitPosition());
                // The strict comparison keeps the first entity found when two hits are equally
                // far.
                if (distanceSq < nearestDistanceSq) {
                    nearestHitEntity = entity;
                    nearestHitResult = hitResult;
                    nearestDistanceSq = distanceSq;
                }
            }
        }

        if (nearestHitEntity == null)
            return null;

        // The per-box traces carry no entity, so the result is rebuilt with the nearest entity
        // attached.
        return new RayTraceResult(nearestHitResult.getHitPosition(), nearestHitEntity, nearestHitResult.getHitBlockFace());
    }

    private Collection<Entity> asyncGetNearbyEntities(WorldServer worldServer, BoundingBox region, Predicate<Entity> predicate) {
        // The server lookup accepts every entity. The caller's filter is then applied to the
        // Bukkit wrappers, and a null filter keeps them all.
        List<net.minecraft.world.entity.Entity> nms = asyncGetEntities(worldServer, new AxisAlignedBB(region.getMinX(), region.getMinY(), region.getMinZ(), region.getMaxX(), region.getMaxY(), region.getMaxZ()), entity -> true);
        List<Entity> bukkit = new ArrayList<>(nms.size());
        for (net.minecraft.world.entity.Entity e : nms) {
            CraftEntity craftEntity = e.getBukkitEntity();
            if (predicate == null || predicate.test(craftEntity))
                bukkit.add(craftEntity);
        }
        return bukkit;
    }

    private List<net.minecraft.world.entity.Entity> asyncGetEntities(WorldServer handle, AxisAlignedBB aabb, Predicate<? super net.minecraft.world.entity.Entity> predicate) {
        List<net.minecraft.world.entity.Entity> list = Lists.<net.minecraft.world.entity.Entity>newArrayList();

        try {
            // Runs once per entity in the box and skips null entries. For an ender dragon, it also
            // adds each EntityComplexPart from w() that passes the predicate, tested separately
            // from the dragon itself.
            getEntityGetter(handle).a(aabb, entity -> {
                if (entity != null) {
                    if (predicate.test(entity)) {
                        list.add(entity);
                    }
                }
                if (entity instanceof EntityEnderDragon) {
                    for (EntityComplexPart part : ((EntityEnderDragon) entity).w()) {
                        if (predicate.test(part)) {
                            list.add(part);
                        }
                    }
                }
            });
        } catch (ConcurrentModificationException ex) {
            // entity storage changed during the async scan; keep what was collected so far
        } catch (Throwable t) {
            // Any other failure, including a null getter from getEntityGetter, is printed, and the
            // entries gathered so far (possibly none) are returned.
            t.printStackTrace();
        }
        return list;
    }

    public static LevelEntityGetter<net.minecraft.world.entity.Entity> getEntityGetter(WorldServer worldServer) {
        if (entityGetter == null) {
            // With no reflected method, the getter comes from d() on the world's field L.
            return worldServer.L.d();
        } else {
            try {
                // A failure in the reflective call yields null rather than an exception.
                return (LevelEntityGetter<net.minecraft.world.entity.Entity>) entityGetter.invoke(worldServer);
            } catch (Throwable t) {
                return null;
            }
        }
    }

    public static void addNewEntity(WorldServer server, net.minecraft.world.entity.Entity nmsEntity) {
        if(entityGetter==null) {
            // Mirrors the fallback in getEntityGetter, passing the entity to a() on field L.
            server.L.a(nmsEntity);
        } else {
            // The object returned by the reflected getter must be an EntityLookup for this cast to
            // succeed.
            EntityLookup entityGetter = (EntityLookup) WorldHandlerImpl.getEntityGetter(server);
            entityGetter.addNewEntity(nmsEntity);
        }
    }

}
