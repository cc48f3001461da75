/*
 * Models a rotated box for hit detection and stays usable wherever the game expects an
 * axis-aligned box. The constructor folds the yaw into the given rotation and rotates the three
 * world unit axes into local axes with half-extents. The two overridden tests convert their
 * argument to an unrotated box and run a separating-axis test against it. A caller can also export
 * the box to the API type or draw its edges with particles.
 */
package com.peldalio.modelengine.nms.v1_18_R2.hitbox;

import com.peldalio.modelengine.api.util.math.Offset;
import com.peldalio.modelengine.api.util.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.util.math.Quaternion;

import net.minecraft.util.MathHelper;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class OBB extends AxisAlignedBB {

    /**
     * World unit axes, each rotated into a local axis in the constructor; a clone is handed over
     * so the shared constants themselves are never passed to the call.
     */
    private static final Vector globalX = new Vector(1, 0, 0);
    private static final Vector globalY = new Vector(0, 1, 0);
    private static final Vector globalZ = new Vector(0, 0, 1);

    private final Vector center;
    private final EulerAngle rotation;
    private final Vector localX;
    private final Vector localY;
    private final Vector localZ;
    /**
     * Half the size on each local axis, which is the extent the separating-axis test projects.
     */
    private final double halfX;
    private final double halfY;
    private final double halfZ;

    public OBB(Vector center, EulerAngle rotation, Vector size, float yaw) {
        this(center, rotation, size.getX(), size.getY(), size.getZ(), yaw);
    }

    public OBB(Vector center, EulerAngle rotation, double sizeX, double sizeY, double sizeZ, float yaw) {
        // The inherited bounds are the unrotated box of full size around the center, so they
        // ignore the rotation and yaw.
        super(center.getX() - sizeX / 2, center.getY() - sizeY / 2, center.getZ() - sizeZ / 2,
                center.getX() + sizeX / 2, center.getY() + sizeY / 2, center.getZ() + sizeZ / 2);

        this.halfX = sizeX / 2;
        this.halfY = sizeY / 2;
        this.halfZ = sizeZ / 2;

        this.center = center;
        // Yaw arrives in degrees and is added as a rotation about Y; localX/Y/Z and getBukkit both
        // use this combined rotation.
        this.rotation = Quaternion.combine(rotation, new EulerAngle(0, Math.toRadians(yaw), 0));
        this.localX = Offset.getRelativeLocation(this.rotation, globalX.clone());
        this.localY = Offset.getRelativeLocation(this.rotation, globalY.clone());
        this.localZ = Offset.getRelativeLocation(this.rotation, globalZ.clone());
    }

    public static OBB convert(AxisAlignedBB aabb) {
        Vec3D center = aabb.f();
        // The result has no rotation and zero yaw, so intersects treats it as axis-aligned.
        return new OBB(new Vector(center.b, center.c, center.d), EulerAngle.ZERO, aabb.b(), aabb.c(), aabb.d(), 0);
    }

    public static OBB convert(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Sizes come from the corner differences, so a box from (0,0,0) to (2,1,1) gets size 2×1×1
        // with its center computed per axis by MathHelper.d.
        Vector center = new Vector(MathHelper.d(0.5, x1, x2), MathHelper.d(0.5, y1, y2), MathHelper.d(0.5, z1, z2));
        return new OBB(center, EulerAngle.ZERO, x2 - x1, y2 - y1, z2 - z1, 0);
    }

    @Override
    public boolean c(AxisAlignedBB other) {
        // Boxes that are already OBB keep their rotation; any other box is converted first and
        // tested as unrotated.
        return this.intersects(other instanceof OBB obb ? obb : OBB.convert(other));
    }

    // Separating axis test over the 15 candidate axes of two boxes
    public boolean intersects(OBB other) {
        Vector t = new Vector(other.center.getX() - this.center.getX(),
                other.center.getY() - this.center.getY(),
                other.center.getZ() - this.center.getZ());

        // The boxes are disjoint as soon as one axis separates them. Two unrotated boxes with
        // half-size 1 and centers 3 apart on X fail at i=0, because 3 > 1+1.
        for (int i = 0; i < 15; i++) {
            Vector L = getL(i, other);
            // Cross-product axes are not unit length, but both sides of the comparison scale by
            // the same length, so the result is unaffected.
            if (projectionOnAxis(t, L) >
                    projectionOnAxis(localX.clone().multiply(halfX), L) +
                    projectionOnAxis(localY.clone().multiply(halfY), L) +
                    projectionOnAxis(localZ.clone().multiply(halfZ), L) +
                    projectionOnAxis(other.localX.clone().multiply(other.halfX), L) +
                    projectionOnAxis(other.localY.clone().multiply(other.halfY), L) +
                    projectionOnAxis(other.localZ.clone().multiply(other.halfZ), L)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(double x1, double y1, double z1, double x2, double y2, double z2) {
        // The corner form goes through convert, so the other box is treated as axis-aligned.
        return this.intersects(OBB.convert(x1, y1, z1, x2, y2, z2));
    }

    public OrientedBoundingBox getBukkit() {
        return new OrientedBoundingBox(halfX, halfY, halfZ, center, rotation);
    }


    public void visualize(World world) {
        Vector e1 = localX.clone().multiply(halfX);
        Vector e2 = localY.clone().multiply(halfY);
        Vector e3 = localZ.clone().multiply(halfZ);
        Vector ne1 = e1.clone().multiply(-1);
        Vector ne2 = e2.clone().multiply(-1);
        Vector ne3 = e3.clone().multiply(-1);

        // Each colour draws the four edges parallel to one local axis: orange along Z, green along
        // X and aqua along Y.
        drawLine(e1, e2, e3, world, Color.ORANGE);
        drawLine(e1, ne2, e3, world, Color.ORANGE);
        drawLine(ne1, e2, e3, world, Color.ORANGE);
        drawLine(ne1, ne2, e3, world, Color.ORANGE);

        drawLine(e2, e3, e1, world, Color.GREEN);
        drawLine(e2, ne3, e1, world, Color.GREEN);
        drawLine(ne2, e3, e1, world, Color.GREEN);
        drawLine(ne2, ne3, e1, world, Color.GREEN);

        drawLine(e3, e1, e2, world, Color.AQUA);
        drawLine(e3, ne1, e2, world, Color.AQUA);
        drawLine(ne3, e1, e2, world, Color.AQUA);
        drawLine(ne3, ne1, e2, world, Color.AQUA);
    }

    // Draws one box edge with particles, running along localAxis2 through from + localAxis1
    private void drawLine(Vector from, Vector localAxis1, Vector localAxis2, World world, Color color) {
        Vector center = from.clone().add(localAxis1);
        Vector cur1 = center.clone().add(localAxis2);
        Vector cur2 = center.clone().subtract(localAxis2);
        // The distance is twice the length of localAxis2, the full edge; with halfZ 0.5 it is 1,
        // giving particles at fractions 0, 0.1 … 0.9. A zero-length edge draws nothing, so there
        // is no division by zero.
        double distance = cur1.distance(cur2);
        for (double i = 0; i < distance; i += .1) {
            Vector c = Offset.lerp(cur1, cur2, i / distance);
            // Points are relative to the box center, so the particles are offset by it.
            world.spawnParticle(Particle.REDSTONE, this.center.getX() + c.getX(), this.center.getY() + c.getY(), this.center.getZ() + c.getZ(), 1, new Particle.DustOptions(color, 0.2f));
        }
    }

    private double projectionOnAxis(Vector t, Vector l) {
        // The absolute value makes the projections of opposite half-extents count the same.
        return Math.abs(t.dot(l));
    }

    private Vector getL(int i, OBB other) {
        // Indices 0–5 are the two boxes' face normals and 6–14 are all the pairwise edge cross
        // products. The loop in intersects never reaches the default case.
        return switch (i) {
            case 0 -> localX;
            case 1 -> localY;
            case 2 -> localZ;
            case 3 -> other.localX;
            case 4 -> other.localY;
            case 5 -> other.localZ;
            case 6 -> localX.getCrossProduct(other.localX);
            case 7 -> localX.getCrossProduct(other.localY);
            case 8 -> localX.getCrossProduct(other.localZ);
            case 9 -> localY.getCrossProduct(other.localX);
            case 10 -> localY.getCrossProduct(other.localY);
            case 11 -> localY.getCrossProduct(other.localZ);
            case 12 -> localZ.getCrossProduct(other.localX);
            case 13 -> localZ.getCrossProduct(other.localY);
            case 14 -> localZ.getCrossProduct(other.localZ);
            default -> localZ;
        };
    }
}
