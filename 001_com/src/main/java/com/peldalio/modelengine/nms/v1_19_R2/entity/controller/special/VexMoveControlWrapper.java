/*
 * Keeps a vex's flying movement running each tick and mirrors its move operation onto the modeled
 * entity's animation state. defaultTick first maps the current operation to IDLE, WALK or JUMP.
 * For operation b it then either stops the vex or pushes it toward the point d(), e(), f() and
 * turns it. Any change to the operation is written back through setOperation at the end, so the
 * next tick sees it.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.controller.special;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_R2.entity.controller.MoveControlWrapper;

import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.entity.monster.EntityVex;
import net.minecraft.world.phys.Vec3D;

public class VexMoveControlWrapper extends MoveControlWrapper {
    private final EntityVex vex;
    public VexMoveControlWrapper(EntityVex entity, ControllerMove move, ModeledEntity modeledEntity) {
        super(entity, move, modeledEntity);
        this.vex = entity;
    }

    @Override
    protected void defaultTick() {
        ControllerMove.Operation operation = getOperation();
        switch(operation) {
            case a -> modeledEntity.setState(ModelState.IDLE);
            // Operations b and c show WALK only when this.d.eQ() is above 1.0E-5, so a value at or
            // under that threshold still shows IDLE.
            case b, c -> modeledEntity.setState(this.d.eQ() <= 1.0E-5 ? ModelState.IDLE : ModelState.WALK);
            case d -> modeledEntity.setState(ModelState.JUMP);
        }

        if (operation == ControllerMove.Operation.b) {
            Vec3D vec3d = new Vec3D(d() - vex.dk(), e() - vex.dm(), f() - vex.dq());
            double distance = vec3d.f();
            boolean closeEnough = distance < vex.cD().a();
            boolean charging = vex.fM();
            boolean insideTarget = vex.cD().e(d(), e(), f());
            // Stops when within cD().a() of the point, unless fM() holds and cD().e(...) is false
            // for that point. Stopping switches the operation to a and halves the di() vector
            // through f(...).
            if (closeEnough && (!charging || insideTarget)) {
                operation = ControllerMove.Operation.a;
                vex.f(vex.di().a(0.5));
            } else {
                // The velocity step is vec3d rescaled to length c() * 0.05. Dividing by distance
                // turns the offset into a unit direction first.
                vex.f(vex.di().e(vec3d.a(c() * 0.05 / distance)));
                if (vex.H() == null) {
                    Vec3D motion = vex.di();
                    // Yaw is atan2(-x, z) of the motion, converted from radians to degrees.
                    vex.p((float) TMath.fastAtan2(-motion.c, motion.e) * (180F / (float) Math.PI));
                } else {
                    double dx = vex.H().dk() - vex.dk();
                    double dz = vex.H().dq() - vex.dq();
                    vex.p((float)TMath.fastAtan2(-dx, dz) * (180F / (float)Math.PI));
                }

                // Copies dv() into aX, so both hold the same value after the vex is turned.
                vex.aX = vex.dv();
            }
        }

        // Without this write-back, the switch to a made when the vex stops would be lost.
        setOperation(operation);
    }
}
