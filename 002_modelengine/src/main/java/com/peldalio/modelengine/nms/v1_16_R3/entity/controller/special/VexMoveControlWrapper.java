/*
 * Keeps a vex model's animation state in step with its move controller and reproduces the vex's
 * own flying movement for MOVE_TO. Each tick, defaultTick maps the current operation to IDLE, WALK
 * or JUMP. For MOVE_TO it then either stops near the wanted point or steers the vex's motion
 * toward it. The resulting operation is written back with setOperation.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.controller.special;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_16_R3.entity.controller.MoveControlWrapper;

import net.minecraft.server.v1_16_R3.ControllerMove;
import net.minecraft.server.v1_16_R3.EntityVex;
import net.minecraft.server.v1_16_R3.Vec3D;

public class VexMoveControlWrapper extends MoveControlWrapper {

    private final EntityVex vex;

    public VexMoveControlWrapper(EntityVex entity, ControllerMove control, ModeledEntity model) {
        super(entity, control, model);
        vex = entity;
    }

    @Override
    protected void defaultTick() {
        ControllerMove.Operation operation = getOperation();
        switch (operation) {
            case WAIT -> modeledEntity.setState(ModelState.IDLE);
            case MOVE_TO, STRAFE -> modeledEntity.setState(ModelState.WALK);
            case JUMPING -> modeledEntity.setState(ModelState.JUMP);
        }
        // Movement is applied only for MOVE_TO, so STRAFE and JUMPING change the animation state
        // but not the vex's motion here.
        if (operation == ControllerMove.Operation.MOVE_TO) {
            Vec3D delta = new Vec3D(this.d() - vex.locX(), this.e() - vex.locY(), this.f() - vex.locZ());
            double distance = delta.f();
            // The target counts as reached when the distance is below a size value taken from the
            // vex's bounding box.
            boolean distanceCheck = distance < vex.getBoundingBox().a();
            boolean isCharging = vex.isCharging();
            boolean isWantedWithinHitbox = vex.getBoundingBox().e(d(), e(), f());
            // A charging vex keeps moving until the wanted point lies inside its bounding box. A
            // vex that is not charging stops on the distance check alone and halves its motion.
            if (distanceCheck && (!isCharging || isWantedWithinHitbox)) {
                operation = ControllerMove.Operation.WAIT;
                vex.setMot(vex.getMot().a(0.5D));
            } else {
                // Scaling delta by speed * 0.05 / distance gives a push of length speed * 0.05
                // whatever the distance. For example, speed 1 and distance 4 scale delta by
                // 0.0125, adding 0.05 blocks per tick.
                vex.setMot(vex.getMot().e(delta.a(this.c() * 0.05D / distance)));
                if (vex.getGoalTarget() == null) {
                    Vec3D velocity = vex.getMot();
                    // 57.295776 converts the atan2 result from radians to degrees. Without a goal
                    // target the vex faces along its velocity; with one, it faces the target.
                    vex.yaw = (float) TMath.fastAtan2(-velocity.x, velocity.z) * 57.295776F;
                } else {
                    double x = vex.getGoalTarget().locX() - vex.locX();
                    double z = vex.getGoalTarget().locZ() - vex.locZ();
                    vex.yaw = (float) TMath.fastAtan2(-x, z) * 57.295776F;
                }
                vex.aA = vex.yaw;
            }
        }
        setOperation(operation);
    }
}
