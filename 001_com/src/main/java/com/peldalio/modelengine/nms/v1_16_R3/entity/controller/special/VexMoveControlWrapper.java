/*
 * Runs a vex's movement each tick and keeps the model's animation state in step with the move
 * controller's operation. The state switch runs first. A MOVE_TO operation then either stops the
 * vex and becomes WAIT, or pushes its motion toward the target point and turns it. The operation
 * is written back last, so a stop shows up as WAIT on the next tick.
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

    public VexMoveControlWrapper(EntityVex vex, ControllerMove ctrl, ModeledEntity modeledEntity) {
        super(vex, ctrl, modeledEntity);
        this.vex = vex;
    }

    @Override
    protected void defaultTick() {
        ControllerMove.Operation operation = getOperation();
        switch (operation) {
            case WAIT -> modeledEntity.setState(ModelState.IDLE);
            // Picks IDLE when a.dN() is at most 1E-5 and WALK otherwise.
            case MOVE_TO, STRAFE -> modeledEntity.setState(a.dN() <= 1E-5 ? ModelState.IDLE : ModelState.WALK);
            case JUMPING -> modeledEntity.setState(ModelState.JUMP);
        }
        if (operation == ControllerMove.Operation.MOVE_TO) {
            Vec3D vec3d = new Vec3D(d() - this.vex.locX(), e() - this.vex.locY(), f() - this.vex.locZ());
            double distance = vec3d.f();
            boolean closeEnough = distance < (double)this.vex.getBoundingBox().a();
            // Stop once close enough, unless charging and not yet inside the target point
            if (closeEnough && (!this.vex.isCharging() || this.vex.getBoundingBox().e(d(), e(), f()))) {
                operation = ControllerMove.Operation.WAIT;
                // Motion is halved rather than zeroed, so the vex keeps some speed on the stopping
                // tick.
                this.vex.setMot(this.vex.getMot().a(0.5));
            } else {
                // Adds vec3d scaled by c() * 0.05 / distance, which is a step of length c() * 0.05
                // toward the target. For example, c() = 1 adds 0.05 blocks of motion along the
                // line.
                this.vex.setMot(this.vex.getMot().e(vec3d.a(c() * 0.05 / distance)));
                if (this.vex.getGoalTarget() == null) {
                    Vec3D motion = this.vex.getMot();
                    // With no goal target the vex faces along its own motion. atan2(-x, z) gives
                    // radians, and 57.295776 converts them to degrees.
                    this.vex.yaw = (float) TMath.fastAtan2(-motion.x, motion.z) * 57.295776F;
                } else {
                    double dx = this.vex.getGoalTarget().locX() - this.vex.locX();
                    double dz = this.vex.getGoalTarget().locZ() - this.vex.locZ();
                    this.vex.yaw = (float)TMath.fastAtan2(-dx, dz) * 57.295776F;
                }
                this.vex.aA = this.vex.yaw;
            }
        }
        setOperation(operation);
    }
}
