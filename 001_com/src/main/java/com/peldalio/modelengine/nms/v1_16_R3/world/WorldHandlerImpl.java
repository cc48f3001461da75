/*
 * Ray traces from a location against blocks and entities, and returns whichever hit is nearer to
 * the start. The block trace runs first, and its hit distance caps how far the entity trace
 * searches. Candidate entities come from scanning loaded chunks' entity slices directly, then
 * passing a caller filter. Entities whose model sub-hitbox is oriented are tested against that
 * oriented box, and all others against their axis-aligned box, both grown by the range. If a
 * chunk's slices change during the scan, the scan of that chunk stops and the entities already
 * gathered are kept.
 */
package com.peldalio.modelengine.nms.v1_16_R3.world;

import com.google.common.collect.Lists;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.world.WorldHandler;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.v1_16_R3.AxisAlignedBB;
import net.minecraft.server.v1_16_R3.Chunk;
import net.minecraft.server.v1_16_R3.EntityComplexPart;
import net.minecraft.server.v1_16_R3.EntityEnderDragon;
import net.minecraft.server.v1_16_R3.IChunkProvider;
import net.minecraft.server.v1_16_R3.MathHelper;
import net.minecraft.server.v1_16_R3.MovingObjectPositionBlock;
import net.minecraft.server.v1_16_R3.RayTrace;
import net.minecraft.server.v1_16_R3.Vec3D;
import net.minecraft.server.v1_16_R3.World;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.CraftFluidCollisionMode;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.util.CraftRayTraceResult;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class WorldHandlerImpl implements WorldHandler {

    @Override
    public RayTraceResult asyncRayTrace(Location location, Vector direction, double distance, FluidCollisionMode fluidCollisionMode, boolean useCollider, double range, Predicate<Entity> filter) {
        // Blocks go first so a block hit can shorten the entity search.
        RayTraceResult block = asyncRayTraceBlocks(location, direction, distance, fluidCollisionMode, useCollider);
        Vector start = null;
        // Holds a linear distance, not a squared one: the full distance, or the square root of the
        // squared distance to the block hit, e.g. a hit offset by (3,4,0) gives sqrt(25)=5.
        double distSq = distance;
        if (block != null) {
            start = location.toVector();
            distSq = TMath.fastSqrt(start.distanceSquared(block.getHitPosition()));
        }

        // Entities farther away than the block hit are outside this search.
        RayTraceResult entity = asyncRayTraceEntities(location, direction, distSq, range, filter);
        if (block == null)
            return entity;
        if (entity == null)
            return block;
        // start is non-null here because block is non-null. The entity wins only when it is
        // strictly nearer than the block hit, so a tie goes to the block.
        return start.distanceSquared(entity.getHitPosition()) < distSq * distSq ? entity : block;
    }

    private RayTraceResult asyncRayTraceBlocks(Location location, Vector direction, double distance, FluidCollisionMode fluidCollisionMode, boolean useCollider) {
        // A negative distance or a location with no world means no hit.
        if (distance < 0.0 || location.getWorld() == null)
            return null;

        WorldServer world = ((CraftWorld)location.getWorld()).getHandle();
        // The direction is normalised and then scaled, so the end point lies exactly distance away
        // from the start.
        Vector vec3d = direction.clone().normalize().multiply(distance);
        Vec3D start = new Vec3D(location.getX(), location.getY(), location.getZ());
        Vec3D end = new Vec3D(
                location.getX() + vec3d.getX(),
                location.getY() + vec3d.getY(),
                location.getZ() + vec3d.getZ());
        MovingObjectPositionBlock blockHit = world.rayTrace(new RayTrace(
                start,
                end,
                useCollider ? RayTrace.BlockCollisionOption.COLLIDER : RayTrace.BlockCollisionOption.OUTLINE,
                CraftFluidCollisionMode.toNMS(fluidCollisionMode),
                null));

        // asyncRayTrace treats a null result from this conversion as no block hit.
        return CraftRayTraceResult.fromNMS(location.getWorld(), blockHit);
    }

    /**
     * size grows both the search box and each tested hitbox, so the ray may hit slightly outside
     * an entity's real bounds.
     */
    private RayTraceResult asyncRayTraceEntities(Location location, Vector direction, double distance, double size, Predicate<Entity> filter) {
        if (distance < 0.0 || location.getWorld() == null)
            return null;

        WorldServer world = ((CraftWorld)location.getWorld()).getHandle();

        Vector start = location.toVector();
        Vector dirFinal = direction.clone().normalize().multiply(distance);
        // The box starts as the point start, is stretched along the ray, then grown by size on
        // every side, so it covers every expanded hitbox the ray can reach.
        Collection<Entity> entities = asyncGetNearbyEntities(world, BoundingBox.of(start, start).expandDirectional(dirFinal).expand(size), filter);

        Entity result = null;
        RayTraceResult nearestHitResult = null;
        double nearestDistanceSq = Double.MAX_VALUE;

        for (Entity entity : entities) {
            RayTraceResult hitResult;
            SubHitbox subHitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.getUniqueId());
            if (subHitbox != null && subHitbox.isOBB()) {
                OrientedBoundingBox box = subHitbox.getSubHitboxEntity().getObbInstance();
                // A sub-hitbox marked oriented but with no box instance is skipped entirely, with
                // no fallback to the axis-aligned box.
                if (box == null)
                    continue;
                hitResult = box.rayTrace(start, direction, distance, b -> b.expand(size));
            } else {
                hitResult = entity.getBoundingBox().expand(size).rayTrace(start, direction, distance);
            }

            if (hitResult != null) {
                // The nearest hit is picked by squared distance from the start. The strict
                // less-than keeps the earlier entity when two hits are equally near.
                double distanceSq = start.distanceSquared(hitResult.getHitPosition());
                if (distanceSq < nearestDistanceSq) {
                    result = entity;
                    nearestHitResult = hitResult;
                    nearestDistanceSq = distanceSq;
                }
            }
        }

        // The returned result pairs the nearest hit position and face with the entity that
        // produced it.
        return result == null ? null : new RayTraceResult(nearestHitResult.getHitPosition(), result, nearestHitResult.getHitBlockFace());
    }

    private Collection<Entity> asyncGetNearbyEntities(World world, BoundingBox box, Predicate<Entity> matcher) {
        // Everything in the box is collected with an accept-all predicate; the caller's filter is
        // applied afterwards to the Bukkit views.
        List<net.minecraft.server.v1_16_R3.Entity> found = getEntities(world,
                new AxisAlignedBB(
                        box.getMinX(),
                        box.getMinY(),
                        box.getMinZ(),
                        box.getMaxX(),
                        box.getMaxY(),
                        box.getMaxZ()
                ),
                ent -> true);

        List<Entity> filtered = new ArrayList<>(found.size());
        for (net.minecraft.server.v1_16_R3.Entity mcEntity : found) {
            CraftEntity bukkitEntity = mcEntity.getBukkitEntity();
            // A null matcher keeps every entity found.
            if (matcher != null && !matcher.test(bukkitEntity)) {
                continue;
            }
            filtered.add(bukkitEntity);
        }
        return filtered;
    }

    /**
     * Chunk bounds are padded by 2 blocks before dividing by 16 and flooring, which also catches
     * entities stored in a neighbouring chunk. E.g. minX=30, maxX=33 gives floor(28/16)=1 and
     * floor(35/16)=2, so chunks 1 and 2 are scanned.
     */
    private List<net.minecraft.server.v1_16_R3.Entity> getEntities(World world, AxisAlignedBB bb, @Nullable Predicate<? super net.minecraft.server.v1_16_R3.Entity> predicate) {
        List<net.minecraft.server.v1_16_R3.Entity> list = Lists.newArrayList();
        int minChunkX = MathHelper.floor((bb.minX - 2.0D) / 16.0D);
        int maxChunkX = MathHelper.floor((bb.maxX + 2.0D) / 16.0D);
        int minChunkZ = MathHelper.floor((bb.minZ - 2.0D) / 16.0D);
        int maxChunkZ = MathHelper.floor((bb.maxZ + 2.0D) / 16.0D);
        IChunkProvider chunkProvider = world.getChunkProvider();

        for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ) {
                Chunk chunk = chunkProvider.getChunkAt(chunkX, chunkZ, false);
                // Chunks the provider returns as null are skipped, so unloaded areas add nothing.
                if (chunk != null) {
                    getEntitiesInChunk(chunk, bb, list, predicate);
                }
            }
        }

        return list;
    }

    private void getEntitiesInChunk(Chunk chunk, AxisAlignedBB bb, List<net.minecraft.server.v1_16_R3.Entity> list, @Nullable Predicate<? super net.minecraft.server.v1_16_R3.Entity> predicate) {
        // Vertical slice indices use the same 2-block padding and divide-by-16. E.g. minY=-10
        // gives floor(-0.75)=-1, which is then clamped to slice 0.
        int lowerHeight = MathHelper.floor((bb.minY - 2.0D) / 16.0D);
        int higherHeight = MathHelper.floor((bb.maxY + 2.0D) / 16.0D);
        // Clamping keeps both indices inside the slice array, so boxes above or below the world
        // read the end slices instead of throwing.
        lowerHeight = MathHelper.clamp(lowerHeight, 0, chunk.entitySlices.length - 1);
        higherHeight = MathHelper.clamp(higherHeight, 0, chunk.entitySlices.length - 1);

        try {
            for (int currentHeight = lowerHeight; currentHeight <= higherHeight; ++currentHeight) {
                // Iterating a slice while it changes can throw NoSuchElementException or
                // ConcurrentModificationException. Either one ends this chunk's scan through the
                // catch below.
                for (net.minecraft.server.v1_16_R3.Entity entity : Collections.synchronizedList(chunk.entitySlices[currentHeight])) {
                    if (entity.getBoundingBox().c(bb)) {
                        if (predicate == null || predicate.test(entity)) {
                            list.add(entity);
                        }

                        // For a dragon that passed the box check, each non-null part it returns is
                        // tested against the same box and predicate, then added after the dragon.
                        if (entity instanceof EntityEnderDragon) {
                            EntityEnderDragon entityenderdragon = (EntityEnderDragon) entity;
                            EntityComplexPart[] parts = entityenderdragon.eJ();

                            for (EntityComplexPart entityComplexPart : parts) {
                                if (entityComplexPart != null) {
                                    if (entityComplexPart.getBoundingBox().c(bb)) {
                                        if (predicate == null || predicate.test(entityComplexPart)) {
                                            list.add(entityComplexPart);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (NoSuchElementException | ConcurrentModificationException ex) {
            // The slices were modified concurrently; stop scanning this chunk
        } catch (Throwable ex) {
            // Any other throwable is printed and swallowed. The remaining entities in this chunk
            // are lost, but the caller goes on with the next chunk.
            ex.printStackTrace();
        }
    }
}
