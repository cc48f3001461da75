/*
 * Represents a rotatable hitbox as a subclass of the server's axis-aligned box, so it can be used
 * wherever that type is accepted. Construction stores half sizes, merges the given rotation with a
 * yaw turn about Y, and derives three local edge directions from that rotation. The inherited
 * bounds only cover center plus or minus half the size on each world axis. The overridden overlap
 * checks convert their argument to an unrotated OBB and delegate to intersects, a fifteen-axis
 * separating axis test. getBukkit and visualize reuse the stored center, half extents and
 * rotation.
 */
package com.peldalio.modelengine.nms.v1_16_R2.hitbox;

import com.peldalio.modelengine.api.util.math.Offset;
import com.peldalio.modelengine.api.util.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.util.math.Quaternion;

import net.minecraft.server.v1_16_R2.AxisAlignedBB;
import net.minecraft.server.v1_16_R2.MathHelper;
import net.minecraft.server.v1_16_R2.Vec3D;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

/**
 * All fields are final and set once in the constructor.
 */
public class OBB extends AxisAlignedBB {

    /**
     * World unit directions from which the local axes are derived; they are cloned before use.
     */
    private static final Vector globalX = new Vector(1, 0, 0);
    private static final Vector globalY = new Vector(0, 1, 0);
    private static final Vector globalZ = new Vector(0, 0, 1);

    /**
     * The caller's Vector reference is stored as is, while the inherited bounds are fixed from its
     * coordinates at construction.
     */
    private final Vector center;
    /**
     * Given rotation with the yaw turn folded in; used for the local axes and by getBukkit.
     */
    private final EulerAngle rotation;
    /**
     * Rotated edge directions; intersects uses them as candidate axes and, multiplied by the half
     * sizes, as half-edge vectors.
     */
    private final Vector localX;
    private final Vector localY;
    private final Vector localZ;
    /**
     * Half of the matching size: a size of 3 gives 1.5.
     */
    private final double halfX;
    private final double halfY;
    private final double halfZ;

    /**
     * Splits the size vector into components and forwards to the main constructor.
     */
    public OBB(Vector center, EulerAngle rotation, Vector size, float yaw) {
        this(center, rotation, size.getX(), size.getY(), size.getZ(), yaw);
    }

    public OBB(Vector center, EulerAngle rotation, double sizeX, double sizeY, double sizeZ, float yaw) {
        // The axis-aligned bounds ignore rotation and cover center minus to plus half the size:
        // center (2, 0, 0) with sizeX 4 gives X from 0 to 4.
        super(
                center.getX() - sizeX / 2,
                center.getY() - sizeY / 2,
                center.getZ() - sizeZ / 2,
                center.getX() + sizeX / 2,
                center.getY() + sizeY / 2,
                center.getZ() + sizeZ / 2
        );
        this.halfX = sizeX / 2;
        this.halfY = sizeY / 2;
        this.halfZ = sizeZ / 2;

        this.center = center;
        // Yaw is given in degrees; it becomes radians on the Y component and is combined with the
        // supplied rotation.
        this.rotation = Quaternion.combine(rotation, new EulerAngle(0, Math.toRadians(yaw), 0));
        // A fresh clone of each global axis is passed, keeping the shared static vectors out of
        // the call.
        this.localX = Offset.getRelativeLocation(this.rotation, globalX.clone());
        this.localY = Offset.getRelativeLocation(this.rotation, globalY.clone());
        this.localZ = Offset.getRelativeLocation(this.rotation, globalZ.clone());
    }

    public static OBB convert(AxisAlignedBB aabb) {
        Vec3D min = aabb.f();
        return new OBB(new Vector(min.x, min.y, min.z), EulerAngle.ZERO, aabb.b(), aabb.c(), aabb.d(), 0);
    }

    /**
     * Size per axis is max minus min; a reversed pair yields a negative size, which intersects
     * treats by magnitude since it takes absolute projections.
     */
    public static OBB convert(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        Vector v = new Vector(MathHelper.d(0.5, minX, maxX), MathHelper.d(0.5, minY, maxY), MathHelper.d(0.5, minZ, maxZ));
        return new OBB(v, EulerAngle.ZERO, maxX - minX, maxY - minY, maxZ - minZ, 0);
    }

    @Override
    public boolean c(AxisAlignedBB axisalignedbb) {
        // A plain axis-aligned box is replaced by an unrotated OBB, so the cast below is valid
        // either way.
        if (!(axisalignedbb instanceof OBB))
            axisalignedbb = convert(axisalignedbb);
        return this.intersects((OBB) axisalignedbb);
    }

    /**
     * Separating axis test: on each candidate axis the absolute projections of both boxes' six
     * half-edge vectors are summed and compared with the absolute projection of the center offset.
     * A larger offset on any axis proves the boxes apart and returns false at once; otherwise
     * true. Equal values count as overlap, so touching boxes intersect.
     */
    public boolean intersects(OBB obb) {
        Vector distance = new Vector(
                obb.center.getX() - this.center.getX(),
                obb.center.getY() - this.center.getY(),
                obb.center.getZ() - this.center.getZ()
        );
        // Fifteen axes: three per box plus nine pairwise cross products; parallel pairs give a
        // zero vector that projects everything to 0 and so never separates.
        for (int i = 0; i < 15; i++) {
            Vector axis = this.getAxis(i, obb);
            double sum = 0;
            sum += this.projectionOnAxis(this.localX.clone().multiply(this.halfX), axis);
            sum += this.projectionOnAxis(this.localY.clone().multiply(this.halfY), axis);
            sum += this.projectionOnAxis(this.localZ.clone().multiply(this.halfZ), axis);
            sum += this.projectionOnAxis(obb.localX.clone().multiply(obb.halfX), axis);
            sum += this.projectionOnAxis(obb.localY.clone().multiply(obb.halfY), axis);
            sum += this.projectionOnAxis(obb.localZ.clone().multiply(obb.halfZ), axis);
            // Example with local axes equal to world axes: half sizes 0.5, centers 2 apart along
            // Y; on axis 1 the sum is 0.5 + 0.5 = 1 and the offset projects to 2, giving false.
            if (this.projectionOnAxis(distance, axis) > sum)
                return false;
        }
        return true;
    }

    @Override
    public boolean a(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return this.intersects(convert(minX, minY, minZ, maxX, maxY, maxZ));
    }

    public OrientedBoundingBox getBukkit() {
        // Hands over half extents, not full sizes, and the rotation that already contains yaw.
        return new OrientedBoundingBox(this.halfX, this.halfY, this.halfZ, this.center, this.rotation);
    }

    /**
     * Outlines the box with twelve particle lines: orange lines run along localZ, green along
     * localX, aqua along localY, one for each sign pair of the other two half-edge vectors.
     */
    public void visualize(World world) {
        // r, t and f are half-edge vectors; l, d and b point the opposite way.
        Vector r = this.localX.clone().multiply(this.halfX);
        Vector t = this.localY.clone().multiply(this.halfY);
        Vector f = this.localZ.clone().multiply(this.halfZ);
        Vector l = r.clone().multiply(-1);
        Vector d = t.clone().multiply(-1);
        Vector b = f.clone().multiply(-1);
        this.drawLine(r, t, f, world, Color.ORANGE);
        this.drawLine(r, d, f, world, Color.ORANGE);
        this.drawLine(l, t, f, world, Color.ORANGE);
        this.drawLine(l, d, f, world, Color.ORANGE);
        this.drawLine(t, f, r, world, Color.GREEN);
        this.drawLine(t, b, r, world, Color.GREEN);
        this.drawLine(d, f, r, world, Color.GREEN);
        this.drawLine(d, b, r, world, Color.GREEN);
        this.drawLine(f, r, t, world, Color.AQUA);
        this.drawLine(f, l, t, world, Color.AQUA);
        this.drawLine(b, r, t, world, Color.AQUA);
        this.drawLine(b, l, t, world, Color.AQUA);
    }

    /**
     * Samples the segment from x + y + z to x + y - z, shifted by the center, every 0.1 units
     * starting at the first end while t is below dist; a length of 2 gives about twenty particles,
     * a zero length none.
     */
    private void drawLine(Vector x, Vector y, Vector z, World world, Color color) {
        Vector point1 = x.clone().add(y);
        Vector point = point1.clone().add(z);
        Vector point2 = point1.clone().subtract(z);

        double dist = point.distance(point2);
        for (double t = 0; t < dist; t += 0.1) {
            Vector d = point2;
            Vector pos = Offset.lerp(point, d, t / dist);
            world.spawnParticle(Particle.REDSTONE, this.center.getX() + pos.getX(), this.center.getY() + pos.getY(),
                    this.center.getZ() + pos.getZ(), 1, new Particle.DustOptions(color, 0.2f));
        }
    }

    /**
     * Absolute dot product; an unnormalized axis scales both sides in intersects equally, so the
     * comparison result is unchanged.
     */
    private double projectionOnAxis(Vector position, Vector axis) {
        return Math.abs(position.dot(axis));
    }

    /**
     * Indices 0 to 2 give this box's axes, 3 to 5 the other box's, and 6 to 14 the cross products,
     * this box's axis first, then the other's. Anything else returns localZ.
     */
    private Vector getAxis(int index, OBB obb) {
        return switch (index) {
            case 0 -> this.localX;
            case 1 -> this.localY;
            case 2 -> this.localZ;
            case 3 -> obb.localX;
            case 4 -> obb.localY;
            case 5 -> obb.localZ;
            case 6 -> this.localX.getCrossProduct(obb.localX);
            case 7 -> this.localX.getCrossProduct(obb.localY);
            case 8 -> this.localX.getCrossProduct(obb.localZ);
            case 9 -> this.localY.getCrossProduct(obb.localX);
            case 10 -> this.localY.getCrossProduct(obb.localY);
            case 11 -> this.localY.getCrossProduct(obb.localZ);
            case 12 -> this.localZ.getCrossProduct(obb.localX);
            case 13 -> this.localZ.getCrossProduct(obb.localY);
            case 14 -> this.localZ.getCrossProduct(obb.localZ);
            default -> this.localZ;
        };
    }
}
