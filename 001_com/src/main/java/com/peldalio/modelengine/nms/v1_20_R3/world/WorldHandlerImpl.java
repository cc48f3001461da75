/*
 * Casts combined block and entity ray traces and box-based entity lookups directly on the server
 * world. asyncRayTrace traces blocks first, caps the entity trace at the block hit distance, and
 * returns whichever hit is nearer. The entity trace gathers candidates from a box swept along the
 * ray and tests each against its oriented sub-hitbox when the model ticker reports one, otherwise
 * its axis-aligned box, keeping the closest. Entity lookup and insertion go through an accessor
 * found by reflection once at class load, with a fallback on the world itself when none exists.
 */
package com.peldalio.modelengine.nms.v1_20_R3.world;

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
import net.minecraft.world.phys.shapes.VoxelShapeCollision;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R3.CraftFluidCollisionMode;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftRayTraceResult;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class WorldHandlerImpl implements WorldHandler {

    /**
     * Shared by all instances; stays null when no public WorldServer method returns a strict
     * subtype of LevelEntityGetter, which sends getEntityGetter and addNewEntity down their
     * fallback paths.
     */
    private static Method entityGetter;

    // Look for an accessor returning a more specific LevelEntityGetter (the Paper entity lookup), if the server has one
    static {
        // getMethods lists public methods including inherited ones in no guaranteed order, so if
        // several match, which one is kept is not fixed.
        for (Method method : WorldServer.class.getMethods()) {
            if (LevelEntityGetter.class.isAssignableFrom(method.getReturnType()) &&
                    method.getReturnType() != LevelEntityGetter.class) {
                entityGetter = method;
                break;
            }
        }
    }

    @Override
    public RayTraceResult asyncRayTrace(Location location, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks, double raySize, Predicate<Entity> filter) {
        // Tracing blocks first lets the entity search stop at the wall: with maxDistance 10 and a
        // block hit at 4, entities are searched only up to 4.
        RayTraceResult blockHit = asyncRayTraceBlocks(location, direction, maxDistance, fluidCollisionMode, ignorePassableBlocks);
        Vector start = null;
        double blockHitDistance = maxDistance;
        if (blockHit != null) {

            // start is needed only after a block hit, since both later uses sit behind the null
            // checks below.
            start = location.toVector();
            blockHitDistance = TMath.fastSqrt(start.distanceSquared(blockHit.getHitPosition()));
        }
        RayTraceResult entityHit = asyncRayTraceEntities(location, direction, blockHitDistance, raySize, filter);
        if (blockHit == null) {
            return entityHit;
        }

        if (entityHit == null) {
            return blockHit;
        }

        // Squared distances avoid a root; an entity at 3 (9) beats a block at 4 (16), and an
        // entity at exactly the block distance loses to the block.
        return start.distanceSquared(entityHit.getHitPosition()) < blockHitDistance * blockHitDistance ? entityHit : blockHit;
    }

    private RayTraceResult asyncRayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        // A negative distance yields no hit, while zero still traces a zero-length ray.
        if (maxDistance < 0.0D) {
            return null;
        }

        if (start.getWorld() == null) {
            return null;
        }

        net.minecraft.server.level.WorldServer world = ((CraftWorld) start.getWorld()).getHandle();

        // startPos is actually the offset from start to end: direction (0,0,2) with maxDistance 5
        // becomes (0,0,5).
        Vector startPos = direction.clone().normalize().multiply(maxDistance);
        Vec3D startVec = new Vec3D(start.getX(), start.getY(), start.getZ());
        Vec3D endVec2 = new Vec3D(start.getX() + startPos.getX(), start.getY() + startPos.getY(), start.getZ() + startPos.getZ());

        RayTrace rayTrace = new RayTrace(startVec, endVec2, ignorePassableBlocks ? RayTrace.BlockCollisionOption.a : RayTrace.BlockCollisionOption.b, CraftFluidCollisionMode.toNMS(fluidCollisionMode), VoxelShapeCollision.a());
        MovingObjectPositionBlock hitBlock = world.a(rayTrace);

        return CraftRayTraceResult.fromNMS(start.getWorld(), hitBlock);
    }

    private RayTraceResult asyncRayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<Entity> filter) {
        if (maxDistance < 0.0D) {
            return null;
        }

        if (start.getWorld() == null) {
            return null;
        }

        net.minecraft.server.level.WorldServer world = ((CraftWorld) start.getWorld()).getHandle();

        Vector startVec = start.toVector();
        Vector dir = direction.clone().normalize().multiply(maxDistance);
        // The box starts as the single point at start, is stretched along the whole ray, then
        // grown by raySize: start (0,0,0), dir (1,0,0), max 5, raySize 0.5 gives (-0.5,-0.5,-0.5)
        // to (5.5,0.5,0.5).
        BoundingBox aabb = BoundingBox.of(startVec, startVec).expandDirectional(dir).expand(raySize);
        Collection<Entity> entities = asyncGetNearbyEntities(world, aabb, filter);
        Entity nearestHitEntity = null;
        RayTraceResult nearestHitResult = null;
        // MAX_VALUE lets the first hit always become the nearest.
        double nearestDistanceSq = Double.MAX_VALUE;

        for (Entity entity : entities) {
            RayTraceResult hitResult;
            // An OBB sub-hitbox with no box instance is skipped entirely rather than falling back
            // to the entity's axis-aligned box.
            SubHitbox subHitboxBone = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.getUniqueId());
            if (subHitboxBone != null && subHitboxBone.isOBB()) {
                OrientedBoundingBox obb = subHitboxBone.getSubHitboxEntity().getObbInstance();
                if (obb == null)
                    continue;
                hitResult = obb.rayTrace(startVec, direction, maxDistance, bb -> bb.expand(raySize));
            } else
                hitResult = entity.getBoundingBox().expand(raySize).rayTrace(startVec, direction, maxDistance);

            if (hitResult == null)
                continue;

            final double distanceSq = startVec.distanceSquared(hitResult.getHitPosition());
            if (distanceSq < nearestDistanceSq) {
                nearestHitEntity = entity;
                nearestHitResult = hitResult;
                nearestDistanceSq = distanceSq;
            }
        }

        // Rebuilt so the result carries the hit entity, keeping the position and face from the box
        // trace.
        return nearestHitEntity == null ? null : new RayTraceResult(nearestHitResult.getHitPosition(), nearestHitEntity, nearestHitResult.getHitBlockFace());
    }

    private Collection<Entity> asyncGetNearbyEntities(net.minecraft.server.level.WorldServer worldServer, BoundingBox aabb, Predicate<Entity> filter) {
        // Collects every entity in the box with an accept-all predicate; the caller's filter is
        // applied afterwards to the Bukkit view, and a null filter keeps everything.
        List<net.minecraft.world.entity.Entity> entities = this.asyncGetEntities(worldServer, new AxisAlignedBB(aabb.getMinX(), aabb.getMinY(), aabb.getMinZ(), aabb.getMaxX(), aabb.getMaxY(), aabb.getMaxZ()), entity -> true);
        List<Entity> filteredEntities = new ArrayList<>(entities.size());
        for (net.minecraft.world.entity.Entity entity : entities) {
            CraftEntity craftEntity = entity.getBukkitEntity();
            if (filter != null && !filter.test(craftEntity))
                continue;

            filteredEntities.add(craftEntity);
        }
        return filteredEntities;
    }

    private List<net.minecraft.world.entity.Entity> asyncGetEntities(net.minecraft.server.level.WorldServer worldServer, AxisAlignedBB aabb, Predicate<? super net.minecraft.world.entity.Entity> predicate) {
        List<net.minecraft.world.entity.Entity> entities = Lists.newArrayList();

        // A ConcurrentModificationException during the walk is dropped silently and any other
        // failure is printed; either way the entities gathered so far are returned.
        try {
            WorldHandlerImpl.getEntityGetter(worldServer).a(aabb, entity -> {
                if (entity != null && predicate.test(entity))
                    entities.add(entity);
                // Each dragon found also adds those of its ga() parts that pass the predicate, in
                // addition to the dragon itself.
                if (entity instanceof EntityEnderDragon entityEnderDragon)
                    for (EntityComplexPart part : entityEnderDragon.ga())
                        if (predicate.test(part))
                            entities.add(part);

            });
        } catch (ConcurrentModificationException ignored) {
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return entities;
    }

    public static LevelEntityGetter<net.minecraft.world.entity.Entity> getEntityGetter(net.minecraft.server.level.WorldServer worldServer) {
        // Without a reflected accessor, the getter comes from M.d() on the world.
        if (WorldHandlerImpl.entityGetter == null)
            return worldServer.M.d();

        try {
            // Any reflection failure is swallowed and returns null; in asyncGetEntities that null
            // makes the lookup call throw, which its Throwable handler prints.
            return (LevelEntityGetter<net.minecraft.world.entity.Entity>) WorldHandlerImpl.entityGetter.invoke(worldServer);
        } catch (Throwable ignored) {
        }

        return null;
    }

    public static void addNewEntity(net.minecraft.server.level.WorldServer worldServer, net.minecraft.world.entity.Entity entity) {
        // With no reflected accessor the entity is added through M.a; otherwise the getter is cast
        // to Paper's EntityLookup, which throws ClassCastException if the reflected method returns
        // another type.
        if (WorldHandlerImpl.entityGetter == null) {
            worldServer.M.a(entity);
            return;
        }

        ((EntityLookup) WorldHandlerImpl.getEntityGetter(worldServer)).addNewEntity(entity);
    }
}
