/*
 * Positions a model part as one link of a chain that follows its parent. On each tick the part
 * turns to face its parent part, or the owning entity when it has none, and is then placed at its
 * default offset rotated by that facing. updatePart picks the pointing step and writes the result
 * into worldPosition, worldRotation and globalPosition. It then optionally smooths the rotation
 * and pushes both to the stand before the children are ticked. Segment children read this part's
 * localX and localY as the parent's facing, so each link turns at most clampA away from the link
 * before it.
 */
package com.peldalio.modelengine.model.part;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.util.ConfigManager;
import com.peldalio.modelengine.api.util.math.Offset;
import com.peldalio.modelengine.api.util.math.Quaternion;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class MESegmentEntity extends MEPartEntity {

    /**
     * Bounds pitch as well as yaw in pointParent: each link may turn at most 50 degrees, held in
     * radians, from its parent's facing.
     */
    protected double clampA = Math.toRadians(50); // left and right clamp
    /**
     * Pitch and yaw in radians from the last pointing step. Segment children use them in
     * pointParent in place of this part's Euler angles.
     */
    protected double localX;
    protected double localY;
    private double currentYaw = 0;

    public MESegmentEntity(BlueprintBone bone) {
        super(bone);
    }

    @Override
    public void tick(List<? extends StateProperty> states) {
        // The part updates before its children so each child points at this tick's position of its
        // parent rather than last tick's.
        updatePart();
        for (PartEntity c : children)
            c.tick(states);
    }

    @Override
    public void updatePart() {
        // Runs only on the first update. It seeds the previous position from the entity location
        // plus the part's relative offset, because the pointing steps measure from where the part
        // was on the last tick.
        if (worldPosition == null)
            worldPosition = entity.getEntity().getLocation().clone().add(globalPosition);

        if (parent != null)
            pointParent();
        else
            pointBase();

        // Keeps the entity-relative offset in step with the chained world position.
        globalPosition = worldPosition.toVector().subtract(entity.getEntity().getLocation().toVector());
        globalRotation = worldRotation;

        if (ModelEngineAPI.api.getConfigManager().useCalibration) {
            // A part that has children and an earlier calibrated rotation slerps toward the new
            // rotation by the mode's sync factor, so its shown rotation lags behind. Leaf parts,
            // and any part on its first update, take the rotation as is.
            if (worldRotationCalibrated != null && !children.isEmpty()) {
                switch (ModelEngineAPI.api.getConfigManager().animation) {
                    case A -> worldRotationCalibrated = Quaternion.slerpF(worldRotationCalibrated, worldRotation, ModelEngineAPI.api.getConfigManager().modeASync);
                    case B -> worldRotationCalibrated = Quaternion.slerpF(worldRotationCalibrated, worldRotation, ModelEngineAPI.api.getConfigManager().modeBSync);
                }
            } else worldRotationCalibrated = worldRotation;
            stand.setRotation(worldRotationCalibrated);
        } else
            stand.setRotation(worldRotation);

        stand.setPosition(worldPosition);
    }

    /**
     * Points the root link at the owning entity. Delta runs from this part to the entity, so the
     * part faces the entity. Its new position is the entity location plus defaultPosition rotated
     * by that facing.
     */
    private void pointBase() {
        final Location parentLoc = entity.getEntity().getLocation().clone();
        final Vector delta = parentLoc.toVector().subtract(worldPosition.toVector());
        final double yaw = Math.atan2(delta.getX(), delta.getZ());
        // hypot(dx, dz) is the horizontal distance. With delta (3, 4, 4), yaw = atan2(3, 4) ≈
        // 36.9°, hypot(3, 4) = 5, and pitch = atan2(4, 5) ≈ 38.7°.
        final double pitch = Math.atan2(delta.getY(), Math.hypot(delta.getX(), delta.getZ()));
        final EulerAngle noRoll = new EulerAngle(-pitch, -yaw, 0);
        final Vector offset = Offset.getRelativeLocation(noRoll, defaultPosition.clone());

        // The stored Location carries no facing of its own; orientation is kept in worldRotation
        // and in localX/localY.
        parentLoc.setYaw(0);
        parentLoc.setPitch(0);

        localX = -pitch;
        localY = -yaw;
        worldRotation = noRoll;
        worldPosition = parentLoc.add(offset);
    }

    private void pointBaseCalibrated() {
        final Location parentLoc = entity.getEntity().getLocation().clone();
        final Vector delta = parentLoc.toVector().subtract(worldPosition.toVector());
        final double yaw = Math.atan2(delta.getX(), delta.getZ());
        final double pitch = Math.atan2(delta.getY(), Math.hypot(delta.getX(), delta.getZ()));
        final EulerAngle noRoll = new EulerAngle(-pitch, 0, 0);


        if (!ModelEngineAPI.api.getConfigManager().useCalibration || ModelEngineAPI.api.getConfigManager().animation != ConfigManager.AnimationMode.B) {
            currentYaw = -yaw;
        } else {
            double newYaw = wrapDegrees(Math.toDegrees(-yaw-currentYaw)) * ModelEngineAPI.api.getConfigManager().bodyRotation;
	    currentYaw += Math.toRadians(newYaw);
        }

        final Vector offset = Offset.getRelativeLocation(new EulerAngle(-pitch, currentYaw, 0), defaultPosition.clone());

        parentLoc.setYaw((float) Math.toDegrees(-yaw));
        parentLoc.setPitch(0);

        worldRotation = noRoll;
        worldPosition = parentLoc.add(offset);
    }

    /**
     * Points a link at its parent, limited to clampA from the parent's facing. pX and pY are the
     * parent's pitch and yaw. For a segment parent they come from its localX/localY. Otherwise
     * pitch is the parent's Euler X, and yaw is the head angle for a head parent or the parent
     * location's yaw for any other.
     */
    private void pointParent() {
        final Location parentLoc = parent.getWorldPosition().clone();
        final EulerAngle parentEuler = parent.getWorldRotation();
        final Vector delta = parentLoc.toVector().subtract(worldPosition.toVector());
        final double yaw = Math.atan2(delta.getX(), delta.getZ());
        final double pitch = Math.atan2(delta.getY(), Math.hypot(delta.getX(), delta.getZ()));

        final double pY;
        final double pX;
        if (parent instanceof MESegmentEntity) {
            pX = ((MESegmentEntity)parent).localX;
            pY = ((MESegmentEntity)parent).localY;
        } else {
            pX = parentEuler.getX();
            if (parent.isHead())
                pY = model.getHeadAngle();
            else
                pY = Math.toRadians(parentLoc.getYaw());
        }

        // dYaw is wrap(pY + yaw), so fYaw = pY - dYaw equals -yaw, facing the parent exactly,
        // while it stays within the limit. Example: pY = 0 and yaw = -80° give a difference of
        // -80°, which is clamped to -50°, so fYaw = 50° instead of 80°.
        final double dYaw = clamp(-clampA, clampA, radianDifference(-yaw, pY));
        final double dPitch = clamp(-clampA, clampA, radianDifference(-pitch, pX));

        final double fPitch = pX-dPitch;
        final double fYaw = pY-dYaw;

        final EulerAngle noRoll = new EulerAngle(fPitch, fYaw, 0);
        final Vector offset = Offset.getRelativeLocation(noRoll, defaultPosition.clone());

        parentLoc.setYaw(0);
        parentLoc.setPitch(0);

        localX = fPitch;
        localY = fYaw;

        worldRotation = noRoll;
        worldPosition = parentLoc.add(offset);
    }

    private void pointParentCalibrated() {
        final Location parentLoc = parent.getWorldPosition().clone();
        final EulerAngle parentEuler = parent.getWorldRotation();
        final Vector delta = parentLoc.toVector().subtract(worldPosition.toVector());
        final double yaw = Math.atan2(delta.getX(), delta.getZ());
        final double pitch = Math.atan2(delta.getY(), Math.hypot(delta.getX(), delta.getZ()));

        final double pY;
        if (parent instanceof MESegmentEntity)
            pY = Math.toRadians(parentLoc.getYaw());
        else if (parent.isHead())
            pY = model.getHeadAngle();
        else
            pY = Math.toRadians(parentLoc.getYaw());

        final double dYaw = clamp(-clampA, clampA, radianDifference(-yaw, pY));
        final double dPitch = clamp(-clampA, clampA, radianDifference(-pitch, parentEuler.getX()));

        final double fPitch = parentEuler.getX()-dPitch;
        final double fYaw = pY-dYaw;

        final EulerAngle noRoll = new EulerAngle(fPitch, 0, 0);

        if (!ModelEngineAPI.api.getConfigManager().useCalibration || ModelEngineAPI.api.getConfigManager().animation != ConfigManager.AnimationMode.B) {
            currentYaw = fYaw;
        } else {
            double newYaw = wrapDegrees(Math.toDegrees(fYaw-currentYaw)) * ModelEngineAPI.api.getConfigManager().bodyRotation;
	    currentYaw += Math.toRadians(newYaw);
        }

        final Vector offset = Offset.getRelativeLocation(new EulerAngle(fPitch, currentYaw, 0), defaultPosition.clone());

        parentLoc.setYaw((float) Math.toDegrees(fYaw));
        parentLoc.setPitch(0);

        worldRotation = noRoll;
        worldPosition = parentLoc.add(offset);
    }

    private double clamp(double min, double max, double value) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Signed difference b - a, folded into the -180 to 180 degree range and returned in radians.
     */
    private double radianDifference(double a, double b) {
        return wrapRadian(b-a);
    }

    /**
     * Takes and returns radians. Java's % keeps the sign, so the remainder lies in (-360, 360)
     * degrees, and the two checks fold it into [-180, 180). For example, 270° becomes -90° and
     * -200° becomes 160°.
     */
    private double wrapRadian(double degree) {
        degree = Math.toDegrees(degree)%360.0;
        if (degree >= 180)
            degree -= 360.0;
        if (degree < -180.0)
            degree += 360.0;
        return Math.toRadians(degree);
    }
}
