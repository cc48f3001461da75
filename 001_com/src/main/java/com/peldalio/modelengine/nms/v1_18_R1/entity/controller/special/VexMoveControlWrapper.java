/*
 * Maps the current move operation to a model animation state, then for operation b only runs a
 * steering step on the vex and writes the operation back. The state switch reads the operation as
 * it was on entry, so a change made in the steering step shows in the state only on the next tick.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.controller.special;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R1.entity.controller.MoveControlWrapper;

import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.entity.monster.EntityVex;
import net.minecraft.world.phys.Vec3D;

public class VexMoveControlWrapper extends MoveControlWrapper {

    private final EntityVex vex;

    public VexMoveControlWrapper(EntityVex vex, ControllerMove controller, ModeledEntity modeledEntity) {
        super(vex, controller, modeledEntity);
        this.vex = vex;
    }

    @Override
    protected void defaultTick() {
        ControllerMove.Operation operation = this.getOperation();
        switch (operation) {
            case a -> modeledEntity.setState(ModelState.IDLE);
            case b,c -> {
                // Values of d.eC() at or below 1.0E-5 count as standing still, so operations b and
                // c show IDLE instead of WALK.
                if (d.eC() <= 1.0E-5) {
                    modeledEntity.setState(ModelState.IDLE);
                } else {
                    modeledEntity.setState(ModelState.WALK);
                }
            }
            case d -> modeledEntity.setState(ModelState.JUMP);
        }

        if (operation == ControllerMove.Operation.b) {
            Vec3D vec3D = new Vec3D(d() - this.vex.dc(), e() - this.vex.de(), f() - this.vex.di());
            double vecLength = vec3D.f();
            boolean close = vecLength < this.vex.cw().a();
            boolean charging = this.vex.fy();
            boolean insideTarget = this.vex.cw().e(d(), e(), f());
            // Stopping needs the vex to be close and either not fy() or cw().e(...) true; then the
            // operation becomes a and da() is halved.
            if (close && (!charging || insideTarget)) {
                operation = ControllerMove.Operation.a;
                this.vex.g(this.vex.da().a(0.5));
            } else {
                // The offset is scaled so the added vector has length c() * 0.05; with c() = 1 and
                // vecLength = 10 the factor is 0.005, giving a step 0.05 long.
                this.vex.g(this.vex.da().e(vec3D.a(c() * 0.05 / vecLength)));
                // Without G() the angle comes from da(), otherwise from the dc()/di() offset to
                // G(); both pass through 180/π into degrees.
                if (this.vex.G() == null) {
                    Vec3D mot = this.vex.da();
                    this.vex.o((float)TMath.fastAtan2(-mot.b, mot.d) * (180F / (float)Math.PI));
                } else {
                    double dx = this.vex.G().dc() - this.vex.dc();
                    double dz = this.vex.G().di() - this.vex.di();
                    this.vex.o((float)TMath.fastAtan2(-dx, dz) * (180F / (float)Math.PI));
                }

                this.vex.aY = this.vex.dm();
            }
        }

        // Writing the local operation back is what makes the switch to a persist past this tick.
        this.setOperation(operation);
    }
}
