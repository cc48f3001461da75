/*
 * Drives a vex's movement each tick and mirrors its move operation onto the modeled entity's
 * animation state. defaultTick first maps the current operation to IDLE, WALK or JUMP. Then, for
 * operation b only, it steers the vex toward the point given by d(), e() and f(), either stopping
 * it or pushing and turning it. The operation, which the steering step may change, is written back
 * last, so a stop takes effect on the next tick.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.controller.special;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_17_R1.entity.controller.MoveControlWrapper;

import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.entity.monster.EntityVex;
import net.minecraft.world.phys.Vec3D;

public class VexMoveControlWrapper extends MoveControlWrapper {

    private final EntityVex vex;
    public VexMoveControlWrapper(EntityVex entity, ControllerMove moveControl, ModeledEntity modeledEntity) {
        super(entity, moveControl, modeledEntity);
        this.vex = entity;
    }

    @Override
    protected void defaultTick() {
        ControllerMove.Operation operation = getOperation();
        switch (operation) {
            case a:
                modeledEntity.setState(ModelState.IDLE);
                break;
            case b:
            case c:
                // Operations b and c share one rule: IDLE when the value read here is at or below
                // 1.0E-5, otherwise WALK.
                modeledEntity.setState(this.d.ew() <= 1.0E-5 ? ModelState.IDLE : ModelState.WALK);
                break;
            case d:
                modeledEntity.setState(ModelState.JUMP);
                break;
        }
        if (operation == ControllerMove.Operation.b) {
            // Offset from the vex to the point given by d(), e(), f(); the same point is reused
            // for the inside-the-box test below.
            Vec3D vec3d = new Vec3D(d() - vex.locX(), e() - vex.locY(), f() - vex.locZ());
            double distance = vec3d.f();
            boolean closeEnough = distance < vex.getBoundingBox().a();
            boolean charging = vex.isCharging();
            boolean insideTarget = vex.getBoundingBox().e(d(), e(), f());

            // The vex stops only when it is within the bounding-box measure and either is not
            // charging or the point already lies inside its box; a charging vex keeps pushing
            // until it reaches the point.
            if (closeEnough && (!charging || insideTarget)) {
                operation = ControllerMove.Operation.a;
                vex.setMot(vex.getMot().a(0.5D));
            } else {
                // Dividing by distance before scaling by c() * 0.05 makes the push's size
                // independent of how far away the point is.
                vex.setMot(vex.getMot().e(vec3d.a(((this.c() * 0.05D) / distance))));
                // Face along the motion, or towards the target if there is one (radians to degrees, negated)
                if (vex.getGoalTarget() == null) {
                    Vec3D motion = vex.getMot();
                    vex.setYRot((float)TMath.fastAtan2(motion.b, motion.d) * -57.295776F);
                } else {
                    double dx = vex.getGoalTarget().locX() - vex.locX();
                    double dz = vex.getGoalTarget().locZ() - vex.locZ();
                    vex.setYRot((float) TMath.fastAtan2(dx, dz) * -57.295776F);
                }

                // aX takes the same yaw just set, so both rotation fields agree after a turn.
                vex.aX = vex.getYRot();
            }
        }
        setOperation(operation);
    }
}
