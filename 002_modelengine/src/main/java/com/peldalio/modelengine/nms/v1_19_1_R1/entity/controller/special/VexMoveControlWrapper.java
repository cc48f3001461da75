/*
 * Wraps a vex's move control so that each tick first maps the current ControllerMove operation to
 * a model animation state. For operation b only, it then runs its own step. That step either
 * switches the operation to a or passes a value built from delta to vex.f(...) and turns the vex.
 * The operation is written back at the end. The EntityVex is kept in its own typed field because
 * that step calls members through the vex-typed reference.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.controller.special;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.controller.MoveControlWrapper;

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
        ControllerMove.Operation operation = getOperation();

        // The state comes from the operation as read at the start of the tick, so a tick that
        // later switches b to a still shows WALK. Operations other than a to d leave the state
        // unchanged.
        switch (operation) {
            case a -> modeledEntity.setState(ModelState.IDLE);
            case b, c -> modeledEntity.setState(ModelState.WALK);
            case d -> modeledEntity.setState(ModelState.JUMP);
            default -> {
            }
        }

        if (operation == ControllerMove.Operation.b) {
            Vec3D delta = new Vec3D(d() - this.vex.df(), e() - this.vex.dh(), f() - this.vex.dl());
            double distance = delta.f();
            boolean distanceCheck = distance < this.vex.cy().a();
            boolean isCharging = this.vex.fJ();
            boolean isWantedWithinHitbox =
                    this.vex.cy().e(d(), e(), f());

            // Switches to a when distance is below cy().a() and either fJ() is false or
            // cy().e(...) holds for d(), e(), f(). Otherwise the else branch runs.
            if (distanceCheck && (!isCharging || isWantedWithinHitbox)) {
                operation = ControllerMove.Operation.a;
                this.vex.f(this.vex.dd().a(0.5D));
            } else {
                this.vex.f(this.vex.dd().e(delta.a(c() * 0.05D / distance)));

                // Face the movement direction, or the target if there is one
                if (this.vex.G() == null) {
                    Vec3D velocity = this.vex.dd();
                    // 57.295776 is 180/π, the same factor the other branch computes, so both
                    // branches turn fastAtan2's radians into degrees.
                    this.vex.o((float) TMath.fastAtan2(-velocity.c, velocity.e) * 57.295776F);
                } else {
                    double dX = this.vex.G().df() - this.vex.df();
                    double dZ = this.vex.G().dl() - this.vex.dl();
                    this.vex.o((float)TMath.fastAtan2(-dX, dZ) * (180F / (float)Math.PI));
                }

                this.vex.aX = this.vex.dq();
            }
        }
        // Because the possibly changed operation is stored back, a tick that chose a is read as a
        // on the next call, and the switch then maps it to IDLE.
        setOperation(operation);
    }
}
