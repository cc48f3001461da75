/*
 * Chooses the model's animation state from the movement operation each tick. For operation b it
 * then runs a movement step that can switch the operation to a. The state is picked from the
 * operation read at the start, so a stop decided later in the same tick does not show in this
 * tick's state. The possibly changed operation is stored back through setOperation at the end.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.controller.special;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R1.entity.controller.MoveControlWrapper;

import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.entity.monster.EntityVex;
import net.minecraft.world.phys.Vec3D;

public class VexMoveControlWrapper extends MoveControlWrapper {

    private final EntityVex vex;

    public VexMoveControlWrapper(EntityVex vex, ControllerMove moveControl, ModeledEntity modeledEntity) {
        super(vex, moveControl, modeledEntity);
        this.vex = vex;
    }

    @Override
    protected void defaultTick() {
        ControllerMove.Operation operation = getOperation();
        switch (operation) {
            case a -> modeledEntity.setState(ModelState.IDLE);
            // Values at or below 1.0E-5 count as zero, so a tiny leftover value shows IDLE instead
            // of WALK.
            case b, c -> modeledEntity.setState(d.fa() <= 1.0E-5 ? ModelState.IDLE : ModelState.WALK);
            case d -> modeledEntity.setState(ModelState.JUMP);
        }
        if(operation == ControllerMove.Operation.b) {
            Vec3D vec3 = new Vec3D(d() - vex.dn(), e() - vex.dp(), f() - vex.dt());
            double distance = vec3.f();
            boolean closeEnough = distance < vex.cE().a();
            boolean mayStop = !vex.fY();
            if (vex.cE().e(d(), e(), f())) {
                mayStop = true;
            }

            if (closeEnough && mayStop) {
                operation = ControllerMove.Operation.a;
                vex.f(vex.dl().a(0.5));
            } else {
                vex.f(vex.dl().e(vec3.a(c() * 0.05 / distance)));
                if (vex.j() == null) {
                    Vec3D motion = vex.dl();
                    // Multiplying by 180/PI turns the atan2 result from radians into degrees
                    // before it is passed to a_.
                    vex.a_((float) TMath.fastAtan2(-motion.c, motion.e) * ((float) (180D / Math.PI)));
                } else {
                    double dx = vex.j().dn() - vex.dn();
                    double dz = vex.j().dt() - vex.dt();
                    vex.a_((float) TMath.fastAtan2(-dx, dz) * ((float) (180D / Math.PI)));
                }

                vex.aV = vex.dy();
            }
        }

        setOperation(operation);
    }
}
