/*
 * Renderer bone that acts as one link of a chain following its parent's position, or the entity's
 * location when it has no parent. Each tick it turns to face that target and then places itself at
 * its fixed blueprint distance from it, so the chain trails behind its leader. It overrides the
 * whole base tick, so animation mode, yaw and yaw easing play no part here.
 */
package com.peldalio.modelengine.model.bone;

import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.Matrix3x3;
import com.peldalio.modelengine.api.utils.math.Offset;
import com.peldalio.modelengine.api.utils.math.TMath;

import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public class SegmentBone extends RendererBone {
    
    /**
     * Field initializers run after the super constructor, so activeModel is already set here.
     */
    private final ModeledEntity model = activeModel.getModeledEntity();
    private final Vector axis;
    private final double distance;
    
    public SegmentBone(@NotNull ActiveModel model, @NotNull BlueprintBone bone) {
        super(model, bone);
        this.axis = bone.getLocalOrigin().clone();
        this.distance = this.axis.length();
        // Example: a local origin of (0, 0, 2) gives a distance of 2 and an axis of (0, 0, -1),
        // pointing from the segment back toward its target.
        this.axis.normalize().multiply(-1);
    }
    
    @Override
    public void tick() {
        // Only the first tick takes a position from the animation handler; after that the position
        // left by the previous tick is reused.
        if (position == null) {
            position = activeModel.getAnimationHandler().getFinalPosition(this);
        }
        
        Vector target = parent == null ? model.getLocation() : parent.getPosition();
        Vector dir = target.clone().subtract(this.position).normalize();
        
        // Rotates the segment's axis onto the direction from its current position to the target.
        Matrix3x3 mat = Matrix3x3.rotationAlign(axis, dir);
        this.rotation = mat.toEulerAngle();
    
        clientAproxRotation = clientAproxRotation != null ?
                TMath.slerp(clientAproxRotation, this.rotation, calAnimation) :
                this.rotation;
        // The rotated offset has length distance, so the new position is always exactly that far
        // from the target, on the side it came from.
        Vector offset = Offset.getRelativeLocation(this.rotation, axis.clone().multiply(-distance));
        this.position = target.clone().add(offset);
    }
}
