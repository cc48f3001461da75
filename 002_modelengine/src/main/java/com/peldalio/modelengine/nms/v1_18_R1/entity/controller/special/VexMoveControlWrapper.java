/*
 * Drives a vex's flight each tick and mirrors its move operation onto the model's animation state.
 * defaultTick first maps the operation read at tick start to IDLE, WALK or JUMP. Then, only for
 * operation b, it steers the vex toward the target held in d(), e() and f(), and finally stores
 * the operation back, which may have changed.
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

    public VexMoveControlWrapper(EntityVex mob, ControllerMove control, ModeledEntity model) {
        super(mob, control, model);
        vex = mob;
    }

    @Override
    protected void defaultTick() {
        ControllerMove.Operation operation = this.getOperation();
        switch (operation) {
            case a -> modeledEntity.setState(ModelState.IDLE);
            case b, c -> modeledEntity.setState(ModelState.WALK);
            case d -> modeledEntity.setState(ModelState.JUMP);
            default -> {}
        }

        // fly straight towards the wanted position
        if (operation == ControllerMove.Operation.b) {
            final Vec3D delta = new Vec3D(this.d() - vex.dc(), this.e() - vex.de(), this.f() - vex.di());
            final double distance = delta.f();
            final boolean touching = distance < vex.cw().a();
            final boolean charging = vex.fy();
            // When `charging` is false the vex may always stop on contact; otherwise cw().e(...)
            // on the target decides.
            final boolean canStop = !charging || vex.cw().e(this.d(), this.e(), this.f());

            if (touching && canStop) {
                // setOperation below stores a, so the switch above sets IDLE only on the next
                // tick, not this one.
                operation = ControllerMove.Operation.a;
                vex.g(vex.da().a(0.5));
            } else {
                // The added vector is delta scaled to length c() * 0.05 whatever the distance: a
                // delta of length 4 with c() of 1 gives factor 0.0125 and a step of length 0.05.
                vex.g(vex.da().e(delta.a(this.c() * 0.05 / distance)));
                if (vex.G() == null) {
                    final Vec3D velocity = vex.da();

                    // Converts atan2(-b, d) of the velocity from radians to degrees: b of 1 and d
                    // of 0 give atan2(-1, 0) = -π/2, so -90.
                    vex.o((float) TMath.fastAtan2(-velocity.b, velocity.d) * (180F / (float)Math.PI));
                } else {
                    // When G() is set, facing follows the horizontal offset to that entity instead
                    // of the velocity.
                    final double dX = vex.G().dc() - vex.dc();
                    final double dZ = vex.G().di() - vex.di();

                    vex.o((float) TMath.fastAtan2(-dX, dZ) * (180F / (float)Math.PI));
                }
                vex.aY = vex.dm();
            }
        }

        this.setOperation(operation);
    }
}
