/*
 * Keeps the model's animation state in step with the vex's move-control operation on each tick.
 * For operation b it also moves and turns the vex directly, then writes the operation back through
 * setOperation. The state is picked from the operation read at the start of the tick, so a switch
 * to operation a made below shows up only on the next tick.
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

    public VexMoveControlWrapper(EntityVex controller, ControllerMove moveControl, ModeledEntity modeledEntity) {
        super(controller, moveControl, modeledEntity);
        vex = controller;
    }

    @Override
    protected void defaultTick() {
        ControllerMove.Operation operation = getOperation();

        switch (operation) {
            case a -> modeledEntity.setState(ModelState.IDLE);
            // Under operation b or c the model plays WALK only while d.eK() exceeds 1.0E-5, and
            // IDLE otherwise.
            case b, c -> modeledEntity.setState(d.eK() <= 1.0E-5 ? ModelState.IDLE : ModelState.WALK);
            case d -> modeledEntity.setState(ModelState.JUMP);
        }

        if (operation == ControllerMove.Operation.b) {
            Vec3D vec = new Vec3D(d() - vex.df(), e() - vex.dh(), f() - vex.dl());
            double dist = vec.f();

            boolean closeEnough = dist < vex.cy().a();
            boolean charging = vex.fJ();
            boolean isOnBlock = vex.cy().e(d(), e(), f());

            // The vex stops when the distance is under vex.cy().a() and either fJ() is false or
            // the vex.cy().e test on the target passes; stopping halves the motion vector.
            if (closeEnough && (!charging || isOnBlock)) {
                operation = ControllerMove.Operation.a;
                vex.f(vex.dd().a(0.5D));
            } else {
                // vec divided by dist is a unit direction, so the motion grows by c() * 0.05 along
                // it; for example, dist 4 adds vec * c() * 0.0125.
                vex.f(vex.dd().e(vec.a(c() * 0.05 / dist)));

                if (vex.G() == null) {
                    Vec3D mot = vex.dd();
                    // 57.295776 is 180/π, which turns the atan2 result from radians into degrees.
                    vex.o((float) TMath.fastAtan2(-mot.c, mot.e) * 57.295776F);
                } else {
                    double moveX = vex.G().df() - vex.df();
                    double moveZ = vex.G().dl() - vex.dl();
                    vex.o((float) TMath.fastAtan2(-moveX, moveZ) * 57.295776F);
                }

                vex.aX = vex.dq();
            }
        }

        setOperation(operation);
    }
}
