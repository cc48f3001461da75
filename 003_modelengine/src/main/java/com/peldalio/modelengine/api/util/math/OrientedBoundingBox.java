/*
 * Models a box that may be rotated, held as a center, half extents along its own axes and an Euler
 * rotation; the own axes come from rotating the world unit axes. overlaps runs a separating axis
 * test over 15 candidate axes. rayTrace moves the ray into the box's unrotated frame so a Bukkit
 * BoundingBox can do the trace. The static helpers trace blocks first and then entities up to the
 * block hit. They use an entity's oriented box from the NMS utilities when one exists, and its
 * plain bounding box otherwise.
 */
package com.peldalio.modelengine.api.util.math;

import com.peldalio.modelengine.api.ModelEngineAPI;

import java.util.Collection;
import java.util.function.Predicate;

import org.apache.commons.lang.Validate;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Consumer;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class OrientedBoundingBox {

    /**
     * These are the world unit axes. They are cloned before each rotation so the shared constants
     * stay unchanged.
     */
    private static final Vector globalX = new Vector(1, 0, 0);
    private static final Vector globalY = new Vector(0, 1, 0);
    private static final Vector globalZ = new Vector(0, 0, 1);

    private final double halfX;
    private final double halfY;
    private final double halfZ;

    private final Vector localX;
    private final Vector localY;
    private final Vector localZ;

    /**
     * The corners are in world position but unrotated: the unrotated box shifted by center.
     */
    private final Vector min;
    private final Vector max;

    private final Vector center;
    private final EulerAngle rotation;

    public OrientedBoundingBox(double halfX, double halfY, double halfZ, Vector center, EulerAngle rotation) {
        this(new Vector(-halfX, -halfY, -halfZ), new Vector(halfX, halfY, halfZ), center, rotation);
    }

    /**
     * Half extents are read from max alone, so min is expected to equal -max. add shifts min and
     * max in place, which changes the vectors the caller passed.
     */
    public OrientedBoundingBox(Vector min, Vector max, Vector center, EulerAngle rotation) {
        this.halfX = max.getX();
        this.halfY = max.getY();
        this.halfZ = max.getZ();
        this.localX = Offset.getRelativeLocation(rotation, globalX.clone());
        this.localY = Offset.getRelativeLocation(rotation, globalY.clone());
        this.localZ = Offset.getRelativeLocation(rotation, globalZ.clone());

        this.min = min.add(center);
        this.max = max.add(center);

        this.center = center;
        this.rotation = rotation;
    }

    public OrientedBoundingBox(BoundingBox aabb) {
        // An axis-aligned box keeps the world axes and zero rotation.
        this.halfX = aabb.getWidthX() / 2;
        this.halfY = aabb.getHeight() / 2;
        this.halfZ = aabb.getWidthZ() / 2;

        this.localX = globalX.clone();
        this.localY = globalY.clone();
        this.localZ = globalZ.clone();

        this.min = aabb.getMin();
        this.max = aabb.getMax();

        this.center = aabb.getCenter();
        this.rotation = EulerAngle.ZERO;
    }

    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance, Consumer<BoundingBox> consumer) {
        EulerAngle reverse = new EulerAngle(-rotation.getX(), -rotation.getY(), -rotation.getZ());
        BoundingBox localBox = new BoundingBox(min.getX(), min.getY(), min.getZ(), max.getX(), max.getY(), max.getZ());
        // The consumer may grow or change the box before the trace, for example by expanding it by
        // the ray size.
        consumer.accept(localBox);
        // The start is taken relative to center, rotated by the negated angles and shifted back,
        // while the direction is only rotated. The box stays unrotated, so the trace and its hit
        // position are both in that frame.
        Vector localStart = getLocalLocation(reverse, start.clone().subtract(center)).add(center);
        Vector localDirection = getLocalLocation(reverse, direction.clone());
        return localBox.rayTrace(localStart, localDirection, maxDistance);
    }

    public boolean overlaps(BoundingBox aabb) {
        return overlaps(new OrientedBoundingBox(aabb));
    }

    public boolean overlaps(OrientedBoundingBox obb) {
        // This is the vector between the two centers. Its projection on each axis is compared with
        // the combined projected half extents of both boxes.
        Vector traversed = new Vector(obb.center.getX() - center.getX(), obb.center.getY() - center.getY(), obb.center.getZ() - center.getZ());
        for(int i = 0; i < 15; i ++) {
            Vector check = getL(i, obb);

            double t = projectionOnAxis(traversed, check);
            double proj = projectionOnAxis(localX.clone().multiply(halfX), check) +
                    projectionOnAxis(localY.clone().multiply(halfY), check) +
                    projectionOnAxis(localZ.clone().multiply(halfZ), check) +
                    projectionOnAxis(obb.localX.clone().multiply(obb.halfX), check) +
                    projectionOnAxis(obb.localY.clone().multiply(obb.halfY), check) +
                    projectionOnAxis(obb.localZ.clone().multiply(obb.halfZ), check);
            // A gap on any one axis proves the boxes are apart. For two unrotated boxes of half
            // size 1 with centers 3 apart on X, axis 0 gives t=3 against 1+1=2, so the result is
            // false. At 2 apart the boxes touch and count as overlapping.
            if (t > proj)
                return false;
        }
        return true;
    }

    private double projectionOnAxis(Vector vector, Vector axis) {
        return Math.abs(vector.dot(axis));
    }

    /**
     * Axes 0-2 belong to this box, 3-5 to the other box, and 6-14 are the cross products of each
     * pair. Cross products are not normalised, which scales both sides of the comparison alike.
     * Parallel axes give a zero vector, where both sides are 0 and no gap is found.
     */
    private Vector getL(int i, OrientedBoundingBox other) {
        switch(i) {
            case 0: return localX;
            case 1: return localY;
            case 2: return localZ;
            case 3: return other.localX;
            case 4: return other.localY;
            case 5: return other.localZ;
            case 6: return localX.getCrossProduct(other.localX);
            case 7: return localX.getCrossProduct(other.localY);
            case 8: return localX.getCrossProduct(other.localZ);
            case 9: return localY.getCrossProduct(other.localX);
            case 10: return localY.getCrossProduct(other.localY);
            case 11: return localY.getCrossProduct(other.localZ);
            case 12: return localZ.getCrossProduct(other.localX);
            case 13: return localZ.getCrossProduct(other.localY);
            case 14: return localZ.getCrossProduct(other.localZ);
        }
        // This line is reached only for an index outside 0 to 14.
        return localZ;
    }

    public static Vector getLocalLocation(EulerAngle euler, Vector offset) {
        // Rotates roll about Z, then yaw about Y, then pitch about X, in that order.
        offset = Offset.rotateRoll(offset, euler.getZ());
        offset = Offset.rotateYaw(offset, euler.getY());
        offset = Offset.rotatePitch(offset, euler.getX());
        return offset;
    }

    public static RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks, double raySize, Predicate<Entity> filter) {
        Validate.isTrue(start.getWorld() != null, "Start location world is null!!");
        RayTraceResult blockHit = start.getWorld().rayTraceBlocks(start, direction, maxDistance, fluidCollisionMode, ignorePassableBlocks);
        Vector startVec = null;
        double blockHitDistance = maxDistance;
        if(blockHit != null) {
            startVec = start.toVector();
            blockHitDistance = startVec.distance(blockHit.getHitPosition());
        }

        // Entities are searched only up to the block hit, so an entity behind a block is not
        // found. With no block hit, the search uses the full distance.
        RayTraceResult entityHit = rayTraceEntities(start, direction, blockHitDistance, raySize, filter);
        if (blockHit == null) {
            return entityHit;
        }
        if (entityHit == null)
            return blockHit;

        double entityHitDistanceSquared = startVec.distanceSquared(entityHit.getHitPosition());
        // Squared distances are compared, which avoids a square root. On a tie the block wins.
        return entityHitDistanceSquared < blockHitDistance * blockHitDistance ? entityHit : blockHit;
    }

    public static RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<Entity> filter) {
        Validate.isTrue(start.getWorld() != null, "Start location world is null!!");
        start.checkFinite();
        Validate.notNull(direction, "Direction is null!");
        direction.checkFinite();
        Validate.isTrue(direction.lengthSquared() > 0d, "Direction's magnitude is 0!");

        if (maxDistance < 0d) {
            return null;
        }

        Vector startPos = start.toVector();
        Vector dir = direction.clone().normalize().multiply(maxDistance);
        // The search region is the start point swept along the direction for maxDistance, then
        // grown by raySize on every side.
        BoundingBox aabb = BoundingBox.of(startPos, startPos).expandDirectional(dir).expand(raySize);
        Collection<Entity> entities = start.getWorld().getNearbyEntities(aabb, filter);
        Entity nearestHitEntity = null;
        RayTraceResult nearestHitResult = null;
        double nearestDistanceSq = Double.MAX_VALUE;

        for (Entity entity : entities) {
            OrientedBoundingBox orientedBoundingBox = ModelEngineAPI.api.getNMSUtils().getOrientedBoundingBox(entity);

            RayTraceResult hitResult;
            if(orientedBoundingBox == null) {
                BoundingBox boundingBox = entity.getBoundingBox().expand(raySize);
                hitResult = boundingBox.rayTrace(startPos, direction, maxDistance);
            } else
                hitResult = orientedBoundingBox.rayTrace(startPos, direction, maxDistance, box -> box.expand(raySize));
            if (hitResult != null) {
                double distanceSq = startPos.distanceSquared(hitResult.getHitPosition());
                // Only a strictly nearer hit replaces the current one, so among equal distances
                // the first entity checked is kept.
                if (distanceSq < nearestDistanceSq) {
                    nearestHitEntity = entity;
                    nearestHitResult = hitResult;
                    nearestDistanceSq = distanceSq;
                }
            }
        }

        // Builds a new result that carries the hit entity along with the position and face from
        // its box trace.
        return nearestHitEntity == null ? null : new RayTraceResult(nearestHitResult.getHitPosition(), nearestHitEntity, nearestHitResult.getHitBlockFace());
    }
}
