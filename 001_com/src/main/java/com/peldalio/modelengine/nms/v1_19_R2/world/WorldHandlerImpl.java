/*
 * Runs ray traces that combine block and entity hits, reading entities directly from the server
 * level's entity getter instead of through Bukkit world methods. asyncRayTrace traces blocks
 * first, then traces entities only up to the block hit distance, and returns whichever hit is
 * nearer. Entity candidates come from a box around the ray and pass the caller's filter. Each is
 * then tested against either a model sub-hitbox's oriented box or its own bounding box. The static
 * block picks the entity getter once at class load, and getEntityGetter and addNewEntity both
 * branch on whether that lookup found a method.
 */
package com.peldalio.modelengine.nms.v1_19_R2.world;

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
import org.bukkit.craftbukkit.v1_19_R2.CraftFluidCollisionMode;
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftRayTraceResult;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class WorldHandlerImpl implements WorldHandler {
    /**
     * Set by the static block to a public WorldServer method whose return type is a strict subtype
     * of LevelEntityGetter; stays null when none matches, which selects the fallback paths below.
     */
    private static Method entityGetter;

    static {
        // getMethods includes inherited public methods and has no fixed order, so if several
        // methods match, the one kept is whichever is listed first.
        for (Method method : WorldServer.class.getMethods()) {
            // Excluding LevelEntityGetter itself means a method returning only the plain interface
            // never matches; only a more specific getter type qualifies.
            if (LevelEntityGetter.class.isAssignableFrom(method.getReturnType()) && method.getReturnType() != LevelEntityGetter.class) {
                entityGetter = method;
                break;
            }
        }
    }

    @Override
    public RayTraceResult asyncRayTrace(Location location, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks, double sizeOBB, Predicate<Entity> filter) {
        RayTraceResult blockHitResult = asyncRayTraceBlocks(location, direction, maxDistance, fluidCollisionMode, ignorePassableBlocks);

        Vector origin = null;
        // Starts at maxDistance so that, with no block hit, the entity trace covers the full
        // range.
        double blockHitDistance = maxDistance;
        if (blockHitResult != null) {
            origin = location.toVector();
            // Example: origin (0,0,0) and a block hit at (3,4,0) give distanceSquared 25, so
            // blockHitDistance is 5 and entities are searched only up to 5 blocks.
            blockHitDistance = TMath.fastSqrt(origin.distanceSquared(blockHitResult.getHitPosition()));
        }

        RayTraceResult entityHitResult = asyncRayTraceEntities(location, direction, blockHitDistance, sizeOBB, filter);

        // The early returns guarantee that a block hit exists past this point, so origin has been
        // set before it is used below.
        if (blockHitResult == null)
            return entityHitResult;
        else if (entityHitResult == null)
            return blockHitResult;

        // Squared distances are compared to avoid another square root; an entity exactly at the
        // block distance loses to the block.
        return origin.distanceSquared(entityHitResult.getHitPosition()) < blockHitDistance * blockHitDistance ? entityHitResult : blockHitResult;
    }

    private RayTraceResult asyncRayTraceBlocks(Location location, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        // Only a negative range returns no hit; a range of zero still runs the trace.
        if (maxDistance < 0)
            return null;

        if (location.getWorld() == null)
            return null;

        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();

        // Normalizing and then scaling places the end point exactly maxDistance from the start
        // along the direction.
        Vector dir = direction.clone().normalize().multiply(maxDistance);

        Vec3D start = new Vec3D(location.getX(), location.getY(), location.getZ());
        Vec3D end = new Vec3D(location.getX() + dir.getX(), location.getY() + dir.getY(), location.getZ() + dir.getZ());
        // ignorePassableBlocks picks collision option a or b, and the entity argument is null, so
        // no entity is given to the trace context.
        RayTrace rayTraceContext = new RayTrace(
                start,
                end,
                ignorePassableBlocks ? RayTrace.BlockCollisionOption.a : RayTrace.BlockCollisionOption.b,
                CraftFluidCollisionMode.toNMS(fluidCollisionMode),
                (net.minecraft.world.entity.Entity) null);

        // The result of nmsWorld.a on the context goes to CraftRayTraceResult.fromNMS, which
        // builds the Bukkit result for this world.
        MovingObjectPositionBlock nmsHitResult = nmsWorld.a(rayTraceContext);

        return CraftRayTraceResult.fromNMS(location.getWorld(), nmsHitResult);
    }

    private RayTraceResult asyncRayTraceEntities(Location location, Vector direction, double maxDistance, double sizeOBB, Predicate<Entity> filter) {
        if (maxDistance < 0)
            return null;

        if (location.getWorld() == null)
            return null;

        WorldServer nmsWorld = ((CraftWorld) location.getWorld()).getHandle();

        Vector origin = location.toVector();
        Vector moveVector = direction.clone().normalize().multiply(maxDistance);

        // The search box starts as the origin point, is stretched along the whole move vector,
        // then grown by sizeOBB on every side. Example: origin (0,0,0), direction (1,0,0),
        // maxDistance 10 and sizeOBB 0.5 give a box from (-0.5,-0.5,-0.5) to (10.5,0.5,0.5).
        Collection<Entity> possibleEntities = asyncGetNearbyEntities(nmsWorld, BoundingBox.of(origin, origin).expandDirectional(moveVector).expand(sizeOBB), filter);

        Entity closestEntity = null;
        double closestDistance = Double.MAX_VALUE;
        RayTraceResult closestResult = null;

        for (Entity possibleEntity : possibleEntities) {

            // Entities registered as model sub-hitboxes are looked up by UUID, so that an oriented
            // box can be used in place of the axis-aligned one.
            SubHitbox subHitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(possibleEntity.getUniqueId());

            RayTraceResult entityResult = null;
            if (subHitbox != null && subHitbox.isOBB()) {
                OrientedBoundingBox obb = subHitbox.getSubHitboxEntity().getObbInstance();
                // A sub-hitbox with no OBB instance is skipped entirely; it does not fall back to
                // the entity's own box.
                if (obb == null)
                    continue;
                // The lambda grows a given box by sizeOBB, the same padding applied on the
                // axis-aligned path.
                entityResult = obb.rayTrace(origin, direction, maxDistance, boundingBox -> boundingBox.expand(sizeOBB));

            } else {
                BoundingBox boundingBox = possibleEntity.getBoundingBox();
                entityResult = boundingBox.expand(sizeOBB).rayTrace(origin, direction, maxDistance);
            }

            if (entityResult == null)
                continue;

            double hitDistance = origin.distanceSquared(entityResult.getHitPosition());
            // A strict comparison keeps the earliest candidate among hits at equal distance.
            if (hitDistance < closestDistance) {
                closestEntity = possibleEntity;
                closestDistance = hitDistance;
                closestResult = entityResult;
            }
        }

        // Builds a new result that carries the hit entity, keeping the position and face from the
        // closest trace.
        return closestEntity == null ? null : new RayTraceResult(closestResult.getHitPosition(), closestEntity, closestResult.getHitBlockFace());
    }

    private Collection<Entity> asyncGetNearbyEntities(WorldServer world, BoundingBox boundingBox, Predicate<Entity> predicate) {
        // The server query accepts every entity; the caller's predicate is applied only after
        // conversion, because it takes Bukkit entities.
        List<net.minecraft.world.entity.Entity> entities = asyncGetEntities(
                world,
                new AxisAlignedBB(
                        boundingBox.getMinX(),
                        boundingBox.getMinY(),
                        boundingBox.getMinZ(),
                        boundingBox.getMaxX(),
                        boundingBox.getMaxY(),
                        boundingBox.getMaxZ()
                ), e -> true);

        List<Entity> bukkitEntities = new ArrayList<>(entities.size());

        for (net.minecraft.world.entity.Entity entity : entities) {
            CraftEntity bukkitEntity = entity.getBukkitEntity();

            // A null predicate keeps every entity.
            if (predicate != null && !predicate.test(bukkitEntity))
                continue;

            bukkitEntities.add(bukkitEntity);
        }

        return bukkitEntities;
    }

    private List<net.minecraft.world.entity.Entity> asyncGetEntities(WorldServer world, AxisAlignedBB axisalignedbb, Predicate<? super net.minecraft.world.entity.Entity> predicate) {
        ArrayList<net.minecraft.world.entity.Entity> list = Lists.newArrayList();

        try {
            // Entities in the box are passed to this callback through the getter's a method. For
            // an ender dragon, each EntityComplexPart from its t() is also tested and added as a
            // separate entry.
            getEntityGetter(world).a(axisalignedbb, (entity) -> {
                if (entity != null && predicate.test(entity))
                    list.add(entity);

                if (entity instanceof EntityEnderDragon) {
                    for (EntityComplexPart entityComplexPart : ((EntityEnderDragon) entity).t()) {
                        if (predicate.test(entityComplexPart))
                            list.add(entityComplexPart);
                    }
                }
            });
        } catch (ConcurrentModificationException ignore) {
        } catch (Throwable throwable) {
            // Any failure here, including a null getter from getEntityGetter, still returns the
            // entities collected so far. A ConcurrentModificationException is dropped silently,
            // while other failures are printed.
            throwable.printStackTrace();
        }

        return list;
    }

    @SuppressWarnings("unchecked")
    public static LevelEntityGetter<net.minecraft.world.entity.Entity> getEntityGetter(WorldServer world) {
        // With no reflected method, the getter comes from world.P.d() instead.
        if (entityGetter == null)
            return world.P.d();

        try {
            // Any failure of the reflective call returns null, which asyncGetEntities absorbs
            // through its catch.
            return (LevelEntityGetter<net.minecraft.world.entity.Entity>) entityGetter.invoke(world);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void addNewEntity(WorldServer nmsLevel, net.minecraft.world.entity.Entity nmsEntity) {
        // Without a reflected method, the entity goes to nmsLevel.P.a; otherwise the getter is
        // cast to Paper's EntityLookup, so the reflected getter must be of that type for
        // registration to work.
        if (entityGetter == null) {
            nmsLevel.P.a(nmsEntity);
            return;
        }
        ((EntityLookup) getEntityGetter(nmsLevel)).addNewEntity(nmsEntity);
    }
}
