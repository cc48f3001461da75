/*
 * Drives the modeled entity's animation state from a vex's move-control operation and, for
 * operation b, also runs the vex's own steering step before storing the operation back. The state
 * switch reads the operation before steering. So a b tick that ends by falling back to a still
 * shows IDLE or WALK for that tick, and the IDLE branch for a only follows on the next tick.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.controller.special;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R2.entity.controller.MoveControlWrapper;

import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.entity.monster.EntityVex;
import net.minecraft.world.phys.Vec3D;

public class VexMoveControlWrapper extends MoveControlWrapper {

    /**
     * Same object as the mob handed to the superclass, kept with its vex type so the vex-specific
     * calls below compile.
     */
    private final EntityVex vex;

    public VexMoveControlWrapper(EntityVex mob, ControllerMove controller, ModeledEntity modeledEntity) {
        super(mob, controller, modeledEntity);
        this.vex = mob;
    }

    @Override
    protected void defaultTick() {
        ControllerMove.Operation operation = getOperation();
        switch (operation) {
            case a -> modeledEntity.setState(ModelState.IDLE);
            // The threshold is inclusive: a d.fe() value of exactly 0.00001 still gives IDLE, and
            // only larger values give WALK.
            case b, c -> modeledEntity.setState(d.fe() <= .00001 ? ModelState.IDLE : ModelState.WALK);
            case d -> modeledEntity.setState(ModelState.JUMP);
        }
        if (operation == ControllerMove.Operation.b) {
            Vec3D vec3d = new Vec3D(this.d() - this.vex.dq(), this.e() - this.vex.ds(), this.f() - this.vex.dw());
            double distance = vec3d.f();
            boolean closeEnough = distance < this.vex.cG().a();
            boolean charging = this.vex.gd();
            boolean insideTarget = this.vex.cG().e(this.d(), this.e(), this.f());
            // Dividing by distance below is only reached when distance is not below cG().a(), or when
            // the gd()/e(...) pair allows it.
            if (!closeEnough || charging && !insideTarget) {
                vex.f(vex.do_().e(vec3d.a(this.c() * 0.05 / distance)));
                if (vex.q() == null) {
                    Vec3D motion = vex.do_();
                    // Multiplying by 180/π turns the fastAtan2 result from radians into degrees
                    // before r(...) receives it.
                    vex.r((float) TMath.fastAtan2(-motion.c, motion.e) * (180F / (float) Math.PI));
                } else {
                    double dx = vex.q().dq() - vex.dq();
                    double dz = vex.q().dw() - vex.dw();
                    vex.r((float) TMath.fastAtan2(-dx, dz) * (180F / (float) Math.PI));
                }
                vex.aU = vex.dB();
            } else {
                // Switching to a here is what setOperation stores below, so the next tick takes
                // the IDLE branch.
                operation = ControllerMove.Operation.a;
                vex.f(vex.do_().a(0.5));
            }
        }
        // Writing the operation back is needed because the else branch above may have replaced b
        // with a.
        setOperation(operation);
    }
}
