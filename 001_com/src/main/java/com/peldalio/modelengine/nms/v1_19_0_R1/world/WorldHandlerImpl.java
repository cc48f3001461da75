/*
 * Ray traces a world for the nearest block or entity without using the Bukkit main-thread API.
 * asyncRayTrace first traces blocks, then shortens the entity search to the block hit's distance
 * and returns whichever hit is closer. Entity candidates come from a bounding box around the ray.
 * Each candidate is tested against its oriented sub-hitbox when the model ticker has one, or else
 * against its expanded axis-aligned box. The entity lookup swallows concurrent-modification errors
 * and returns whatever it collected.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.world;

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
import org.bukkit.craftbukkit.v1_19_R1.CraftFluidCollisionMode;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R1.util.CraftRayTraceResult;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class WorldHandlerImpl implements WorldHandler {
    @Override
    public RayTraceResult asyncRayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks, double raySize, Predicate<Entity> filter) {

        // Blocks are traced first so their hit distance can cap the entity search.
        RayTraceResult blockHit = asyncRayTraceBlocks(start, direction, maxDistance, fluidCollisionMode, ignorePassableBlocks);

        Vector startVec = null;
        if (blockHit != null) {
            startVec = start.toVector();
            // Capping at the block hit skips entities behind it; a block hit at (3,4,0) from the
            // origin gives maxDistance 5.
            maxDistance = TMath.fastSqrt(startVec.distanceSquared(blockHit.getHitPosition()));
        }
        RayTraceResult entityHit = asyncRayTraceEntities(start, direction, maxDistance, raySize, filter);

        if (blockHit == null) {
            return entityHit;
        } else {
            if (entityHit == null) {
                return blockHit;
            } else {
                // Squared distances are compared, so an entity hit at distance 4 (16 < 25) wins;
                // an exact tie goes to the block.
                if (startVec.distanceSquared(entityHit.getHitPosition()) < maxDistance * maxDistance) {
                    return entityHit;
                } else {
                    return blockHit;
                }
            }
        }
    }

    private RayTraceResult asyncRayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        // A negative range means no trace is made at all.
        if (maxDistance < 0) return null;
        if (start.getWorld() == null) return null;
        WorldServer world = ((CraftWorld) start.getWorld()).getHandle();
        // The direction is normalized and then scaled, so direction (0,2,0) with maxDistance 10
        // reaches 10 blocks up.
        Vector dir = direction.clone().normalize().multiply(maxDistance);
        Vec3D startVec = new Vec3D(start.getX(), start.getY(), start.getZ());
        Vec3D dirVec = new Vec3D(start.getX() + dir.getX(), start.getY() + dir.getY(), start.getZ() + dir.getZ());
        RayTrace ray = new RayTrace(
                startVec, dirVec,
                ignorePassableBlocks ? RayTrace.BlockCollisionOption.a : RayTrace.BlockCollisionOption.b,
                CraftFluidCollisionMode.toNMS(fluidCollisionMode), (net.minecraft.world.entity.Entity) null);
        MovingObjectPositionBlock mop = world.a(ray);
        // The internal hit is converted to a Bukkit result for the caller's world.
        return CraftRayTraceResult.fromNMS(start.getWorld(), mop);
    }

    private RayTraceResult asyncRayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<Entity> filter) {
        if (maxDistance < 0) return null;
        if (start.getWorld() == null) return null;
        WorldServer world = ((CraftWorld) start.getWorld()).getHandle();
        Vector startVec = start.toVector();
        Vector dir = direction.clone().normalize().multiply(maxDistance);
        // This box spans from the start to the ray's end and is grown by raySize on every side,
        // acting as a coarse filter before the exact per-entity traces.
        BoundingBox aabb = BoundingBox.of(startVec, startVec).expandDirectional(dir).expand(raySize);
        Collection<Entity> entities = asyncGetNearbyEntities(world, aabb, filter);

        Entity nearestHitEntity = null;
        RayTraceResult nearestHitResult = null;
        double nearestDistanceSq = Double.MAX_VALUE;
        for (Entity entity : entities) {
            RayTraceResult hitResult;
            SubHitbox bone = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.getUniqueId());
            // Entities registered as oriented sub-hitboxes are traced against their rotated box
            // instead of the axis-aligned one.
            if (bone != null && bone.isOBB()) {
                OrientedBoundingBox obb = bone.getSubHitboxEntity().getObbInstance();
                // An oriented hitbox with no instance yet is skipped, not treated as axis-aligned.
                if (obb == null) continue;
                hitResult = obb.rayTrace(startVec, direction, maxDistance, boundingBox -> boundingBox.expand(raySize));
            } else {
                // raySize widens the target box, so a thick ray is traced as a thin ray against a
                // larger box.
                hitResult = entity.getBoundingBox().expand(raySize).rayTrace(startVec, direction, maxDistance);
            }

            if (hitResult != null) {
                double distanceSq = startVec.distanceSquared(hitResult.getHitPosition());
                // Strict less-than keeps the first entity found when two hits are equally near.
                if (distanceSq < nearestDistanceSq) {
                    nearestHitEntity = entity;
                    nearestHitResult = hitResult;
                    nearestDistanceSq = distanceSq;
                }
            }
        }

        // The result is rebuilt so it names the entity that was hit, alongside the position and
        // face from the box trace.
        return nearestHitEntity == null ? null : new RayTraceResult(nearestHitResult.getHitPosition(), nearestHitEntity, nearestHitResult.getHitBlockFace());
    }

    private Collection<Entity> asyncGetNearbyEntities(WorldServer world, BoundingBox boundingBox, Predicate<Entity> filter) {
        // Every entity in the area is gathered here; the Bukkit-level filter is applied afterwards
        // on the converted entities.
        List<net.minecraft.world.entity.Entity> entities = asyncGetEntities(world, new AxisAlignedBB(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ(), boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMaxZ()), (nmsEntity) -> true);
        List<Entity> bukkitEntities = new ArrayList<>(entities.size());

        for (net.minecraft.world.entity.Entity nmsEntity : entities) {
            CraftEntity bukkitEntity = nmsEntity.getBukkitEntity();
            // A null filter keeps every entity.
            if (filter != null && !filter.test(bukkitEntity)) {
                continue;
            }

            bukkitEntities.add(bukkitEntity);
        }

        return bukkitEntities;
    }

    private List<net.minecraft.world.entity.Entity> asyncGetEntities(WorldServer world, AxisAlignedBB area, Predicate<? super net.minecraft.world.entity.Entity> predicate) {
        List<net.minecraft.world.entity.Entity> list = Lists.newArrayList();

        try {
            // Each entity that world.P.d().a passes for the area is offered to the callback, which
            // appends matches to a plain list.
            world.P.d().a(area, (nmsEntity) -> {
                if (nmsEntity != null && predicate.test(nmsEntity)) {
                    list.add(nmsEntity);
                }

                // Ender dragon parts are checked and added separately, each tested against the
                // same predicate.
                if (nmsEntity instanceof EntityEnderDragon) {
                    for(EntityComplexPart part : ((EntityEnderDragon) nmsEntity).t()) {
                        if (predicate.test(part)) {
                            list.add(part);
                        }
                    }
                }
            });
        } catch (ConcurrentModificationException ignored) {
            // Entity lookup runs off the main thread and may race with entity updates
        } catch (Throwable throwable) {
            // Other failures are printed, and the list gathered so far is still returned.
            throwable.printStackTrace();
        }
        // After a caught exception this list may be only partly filled.
        return list;
    }
}
