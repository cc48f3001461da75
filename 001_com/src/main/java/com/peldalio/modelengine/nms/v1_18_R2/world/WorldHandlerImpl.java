/*
 * Ray traces against a world's blocks and entities, collecting entities through a lookup that
 * tolerates concurrent world changes by returning whatever it gathered. asyncRayTrace traces
 * blocks first, then traces entities only up to the block hit distance, and returns whichever hit
 * is nearer. Entity candidates come from a box around the ray, with ender dragon parts included,
 * and are filtered by the caller's predicate. Each candidate is tested against either its own
 * axis-aligned box or a model sub-hitbox's oriented box.
 */
package com.peldalio.modelengine.nms.v1_18_R2.world;

import com.google.common.collect.Lists;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.world.WorldHandler;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.boss.EntityComplexPart;
import net.minecraft.world.entity.boss.enderdragon.EntityEnderDragon;
import net.minecraft.world.level.RayTrace;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.MovingObjectPositionBlock;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R2.CraftFluidCollisionMode;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftRayTraceResult;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class WorldHandlerImpl implements WorldHandler {
    @Override
    public RayTraceResult asyncRayTrace(Location location, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks, double raySize, Predicate<Entity> filter) {
        RayTraceResult blockHit = asyncRayTraceBlocks(location, direction, maxDistance, fluidCollisionMode, ignorePassableBlocks);
        Vector start = null;
        // Without a block hit, the entity search uses the full maxDistance; start is set only
        // here, and it is read only in the branch where blockHit is non-null.
        double blockDistance = maxDistance;
        if (blockHit != null) {
            start = location.toVector();
            blockDistance = TMath.fastSqrt(start.distanceSquared(blockHit.getHitPosition()));
        }

        // Capping entities at the block distance means an entity behind a wall is not reported:
        // with maxDistance 10 and a block hit at 6, entities are searched only up to 6.
        RayTraceResult entityHit = asyncRayTraceEntities(location, direction, blockDistance, raySize, filter);
        if (blockHit == null)
            return entityHit;
        if (entityHit == null)
            return blockHit;
        else
            return start.distanceSquared(entityHit.getHitPosition()) < blockDistance * blockDistance ? entityHit : blockHit;
    }

    private RayTraceResult asyncRayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        // A negative range or a location with no world yields no hit; the world must be a
        // CraftWorld for the cast below.
        if (maxDistance < 0.0D || start.getWorld() == null)
            return null;

        WorldServer world = ((CraftWorld) start.getWorld()).getHandle();

        // The end point is the start plus the direction scaled to exactly maxDistance, so the
        // length of the caller's direction does not matter.
        Vector dir = direction.clone().normalize().multiply(maxDistance);
        Vec3D startPos = new Vec3D(start.getX(), start.getY(), start.getZ());
        Vec3D endPos = new Vec3D(start.getX() + dir.getX(), start.getY() + dir.getY(), (start.getZ() + dir.getZ()));
        // ignorePassableBlocks chooses between the two block collision options, the Bukkit fluid
        // mode is converted to its server form, and no entity is passed as context.
        RayTrace rayTrace = new RayTrace(startPos,
                endPos,
                ignorePassableBlocks ? RayTrace.BlockCollisionOption.a : RayTrace.BlockCollisionOption.b,
                CraftFluidCollisionMode.toNMS(fluidCollisionMode), (net.minecraft.world.entity.Entity) null);
        MovingObjectPositionBlock nmsHitResult = world.a(rayTrace);

        return CraftRayTraceResult.fromNMS(start.getWorld(), nmsHitResult);
    }

    private RayTraceResult asyncRayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<Entity> filter) {
        if (maxDistance < 0.0D || start.getWorld() == null)
            return null;

        WorldServer world = ((CraftWorld) start.getWorld()).getHandle();

        Vector startVec = start.toVector();
        Vector dir = direction.clone().normalize().multiply(maxDistance);

        // The search box spans from the start to the ray's far end and is grown by raySize on
        // every side, so thick rays still find entities at the edge.
        Collection<Entity> entities = asyncGetNearbyEntities(world, BoundingBox.of(startVec, startVec).expandDirectional(dir).expand(raySize), filter);

        Entity nearestHitEntity = null;
        RayTraceResult nearestHitResult = null;
        double nearestDistanceSq = Double.MAX_VALUE;

        for (Entity entity : entities) {
            SubHitbox sub = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.getUniqueId());
            RayTraceResult hitResult;
            // Entities with no ModelEngine sub-hitbox bone, or with a non-OBB one, are tested
            // against their own bounding box inflated by raySize.
            if (sub == null || !sub.isOBB()) {
                BoundingBox boundingBox = entity.getBoundingBox().expand(raySize);
                hitResult = boundingBox.rayTrace(startVec, direction, maxDistance);
            } else {
                OrientedBoundingBox obb = sub.getSubHitboxEntity().getObbInstance();
                // An OBB sub-hitbox with no box instance is skipped rather than falling back to
                // the plain bounding box.
                if (obb == null) continue;
                hitResult = obb.rayTrace(startVec, direction, maxDistance, box -> box.expand(raySize));
            }
            if (hitResult != null) {
                double distanceSq = startVec.distanceSquared(hitResult.getHitPosition());
                if (distanceSq < nearestDistanceSq) {
                    nearestHitEntity = entity;
                    nearestHitResult = hitResult;
                    nearestDistanceSq = distanceSq;
                }
            }
        }

        // The result is rebuilt so it names the hit entity, keeping the hit position and face from
        // the box trace.
        return nearestHitEntity == null ? null : new RayTraceResult(nearestHitResult.getHitPosition(), nearestHitEntity, nearestHitResult.getHitBlockFace());
    }

    private Collection<Entity> asyncGetNearbyEntities(WorldServer world, BoundingBox boundingBox, Predicate<Entity> filter) {
        // The lookup accepts everything; the caller's filter is applied afterwards to the Bukkit
        // entities, and a null filter keeps all of them.
        List<net.minecraft.world.entity.Entity> entity = asyncGetEntities(world, new AxisAlignedBB(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ(), boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMaxZ()),
                input -> true);
        List<Entity> bukkitEntityList = new ArrayList<>(entity.size());

        for (net.minecraft.world.entity.Entity e : entity) {
            CraftEntity bukkitEntity = e.getBukkitEntity();
            if (filter != null && !filter.test(bukkitEntity)) {
                continue;
            }
            bukkitEntityList.add(bukkitEntity);
        }

        return bukkitEntityList;
    }

    private List<net.minecraft.world.entity.Entity> asyncGetEntities(WorldServer world, AxisAlignedBB axisAlignedBB, Predicate<? super net.minecraft.world.entity.Entity> predicate) {
        List<net.minecraft.world.entity.Entity> list = Lists.newArrayList();
        try {
            world.O.d().a(axisAlignedBB, (entity) -> {
                if (entity != null && predicate.test(entity))
                    list.add(entity);
                // Dragon parts are tested separately, so a part can be added even when the dragon
                // itself fails the predicate.
                if (entity instanceof EntityEnderDragon) {
                    for (EntityComplexPart entityComplexPart : ((EntityEnderDragon) entity).t())
                        if (predicate.test(entityComplexPart))
                            list.add(entityComplexPart);
                }
            });
        } catch (ConcurrentModificationException ignore) {
            // Entity lookup off the main thread may race with world updates; keep what was collected
        } catch (Throwable exception) {
            // Any other failure is printed, and the partly filled list is still returned, so the
            // lookup never throws to its caller.
            exception.printStackTrace();
        }
        return list;
    }
}
