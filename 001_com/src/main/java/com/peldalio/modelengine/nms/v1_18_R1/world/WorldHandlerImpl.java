/*
 * Ray traces against a world's blocks and entities, starting from a Bukkit location and working
 * directly on the server world and its entity index. asyncRayTrace runs the block trace first,
 * limits the entity trace to the block hit distance, and returns whichever hit is closer. Entity
 * candidates come from a box swept along the ray and pass through the caller's filter. Each
 * candidate is tested against its ordinary bounding box, or against its oriented box when the
 * model ticker reports an OBB sub-hitbox for it. The entity lookup keeps the partial list it has
 * gathered if the world changes during iteration.
 */
package com.peldalio.modelengine.nms.v1_18_R1.world;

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

import javax.annotation.Nullable;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.boss.EntityComplexPart;
import net.minecraft.world.entity.boss.enderdragon.EntityEnderDragon;
import net.minecraft.world.level.RayTrace;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.MovingObjectPositionBlock;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R1.CraftFluidCollisionMode;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R1.util.CraftRayTraceResult;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class WorldHandlerImpl implements WorldHandler {

    // Traces blocks first, then entities up to the block hit; the closer hit wins.
    @Override
    public RayTraceResult asyncRayTrace(Location location, Vector direction, double maxDistance, FluidCollisionMode fluid,
                                        boolean ignorePassableBlocks, double raySize, @Nullable Predicate<Entity> filter) {
        RayTraceResult traceResult = asyncRayTraceBlocks(location, direction, maxDistance, fluid, ignorePassableBlocks);

        // startPos stays null when no block is hit. It is only read further down once both results
        // are known to be non-null, which means a block was hit.
        Vector startPos = null;
        double finalDistance = maxDistance;
        if (traceResult != null) {
            startPos = location.toVector();
            // Limits the entity search to the block hit. For example, a start at (0,0,0) and a
            // block hit at (3,4,0) give a squared distance of 25 and a limit of about 5, so
            // entities behind the block are not considered.
            finalDistance = TMath.fastSqrt(startPos.distanceSquared(traceResult.getHitPosition()));
        }

        RayTraceResult entity = asyncRayTraceEntities(location, direction, finalDistance, raySize, filter);
        if (traceResult == null) {
            return entity;
        } else if (entity == null) {
            return traceResult;
        }

        // Compares squared distances to avoid another root. The entity wins only when it is
        // strictly nearer, so a tie goes to the block.
        if (startPos.distanceSquared(entity.getHitPosition()) < finalDistance * finalDistance) {
            return entity;
        }
        return traceResult;
    }

    private RayTraceResult asyncRayTraceBlocks(Location location, Vector direction, double maxDistance, FluidCollisionMode fluid,
                                               boolean ignorePassableBlocks) {
        // A negative distance, or a location without a world, yields no hit instead of an
        // exception.
        if(maxDistance < 0.0D || location.getWorld() == null)
            return null;
        WorldServer world = ((CraftWorld)location.getWorld()).getHandle();
        // Despite its name, start holds the offset from the location to the ray's end, scaled to
        // maxDistance. It is added to the location's coordinates to form the end point.
        Vector start = direction.clone().normalize().multiply(maxDistance);

        // No entity is passed to the RayTrace context. ignorePassableBlocks selects between the
        // two block collision options.
        MovingObjectPositionBlock hit = world.a(new RayTrace(new Vec3D(location.getX(), location.getY(), location.getZ())
                , new Vec3D(location.getX() + start.getX(), location.getY() + start.getY(), location.getZ() + start.getZ())
                , ignorePassableBlocks ? RayTrace.BlockCollisionOption.a : RayTrace.BlockCollisionOption.b
                , CraftFluidCollisionMode.toNMS(fluid), (net.minecraft.world.entity.Entity)null));
        return CraftRayTraceResult.fromNMS(location.getWorld(), hit);
    }

    private RayTraceResult asyncRayTraceEntities(Location location, Vector direction, double maxDistance, double raySize,
                                                 Predicate<Entity> filter) {
        if(maxDistance < 0.0D || location.getWorld() == null)
            return null;

        WorldServer world = ((CraftWorld)location.getWorld()).getHandle();

        Vector start = location.toVector();
        Vector dir = direction.clone().normalize().multiply(maxDistance);

        // A zero-size box at the start is stretched along the whole ray and then grown by raySize
        // on every side. For example, a start of (0,0,0), dir (0,0,10) and raySize 0.5 give a box
        // from (-0.5,-0.5,-0.5) to (0.5,0.5,10.5).
        BoundingBox bb = BoundingBox.of(start, start).expandDirectional(dir).expand(raySize);
        Collection<Entity> entities = asyncGetNearbyEntities(world, bb, filter);

        // hitDistance holds a squared distance and is compared only with other squared distances.
        double hitDistance = Double.MAX_VALUE;
        RayTraceResult nearestHitResult = null;
        Entity nearestHitEntity = null;
        for(Entity entity : entities) {
            SubHitbox sub = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.getUniqueId());

            RayTraceResult hitResult;
            if (sub != null && sub.isOBB()) {
                OrientedBoundingBox obb = sub.getSubHitboxEntity().getObbInstance();
                // An OBB sub-hitbox without an instance is skipped entirely rather than falling
                // back to the plain bounding box.
                if (obb == null) {
                    continue;
                }
                // The raySize padding is passed as a function applied to a box, mirroring the
                // expand used for ordinary entities.
                hitResult = obb.rayTrace(start, direction, maxDistance, (b) -> b.expand(raySize));
            } else {
                hitResult = entity.getBoundingBox().expand(raySize).rayTrace(start, direction, maxDistance);
            }
            if(hitResult == null)
                continue;

            double distance = start.distanceSquared(hitResult.getHitPosition());
            if(distance < hitDistance) {
                nearestHitEntity = entity;
                nearestHitResult = hitResult;
                hitDistance = distance;
            }
        }
        // The result is rebuilt so that it carries the nearest entity together with that hit's
        // position and face.
        return nearestHitEntity == null ? null : new RayTraceResult(nearestHitResult.getHitPosition(), nearestHitEntity, nearestHitResult.getHitBlockFace());
    }

    private Collection<Entity> asyncGetNearbyEntities(WorldServer world, BoundingBox box, @Nullable Predicate<Entity> filter) {
        // Collects every server entity in the box first, then applies the Bukkit-side filter after
        // conversion, so the filter sees Bukkit entities.
        List<net.minecraft.world.entity.Entity> notchianList = this.asyncGetEntities(world,
                new AxisAlignedBB(box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ()),
                (e) -> true );
        List<Entity> bukkitEntityList = new ArrayList<>(notchianList.size());

        for (net.minecraft.world.entity.Entity e : notchianList) {
            CraftEntity bukkitEntity = e.getBukkitEntity();
            // A null filter keeps all entities.
            if(filter == null || filter.test(bukkitEntity))
                bukkitEntityList.add(bukkitEntity);
        }
        return bukkitEntityList;
    }

    private List<net.minecraft.world.entity.Entity> asyncGetEntities(
            WorldServer world, AxisAlignedBB box, @Nullable Predicate<? super net.minecraft.world.entity.Entity> predicate) {
        List<net.minecraft.world.entity.Entity> list = Lists.newArrayList();
        try {
            // The predicate is called without a null check, so it must be non-null here. The only
            // caller passes one that accepts everything.
            world.P.d().a(box, (entity) -> {
                if (entity != null) {
                    if (predicate.test(entity)) {
                        list.add(entity);
                    }

                    // Dragon parts are not indexed on their own
                    if (entity instanceof EntityEnderDragon) {
                        // Each part is tested with the same predicate and added right after its
                        // dragon.
                        for(EntityComplexPart part : ((EntityEnderDragon)entity).t()) {
                            if (predicate.test(part)) {
                                list.add(part);
                            }
                        }
                    }

                }
            });
        } catch (ConcurrentModificationException ex) {
            // World changed during async access; keep what was collected
        } catch (Throwable throwable) {
            // Any other failure is printed, and the partial list is still returned, so callers get
            // no exception from this lookup.
            throwable.printStackTrace();
        }

        return list;
    }
}
