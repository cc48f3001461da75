/*
 * Keeps a vex's model animation in step with its move control each tick and, for operation b, does
 * its own steering and turning instead of the default move logic. defaultTick picks the model
 * state from the operation first, then may switch the operation from b to a, and writes the result
 * back through setOperation last.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.controller.special;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R2.entity.controller.MoveControlWrapper;

import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.entity.monster.EntityVex;
import net.minecraft.world.phys.Vec3D;

public class VexMoveControlWrapper extends MoveControlWrapper {

    private final EntityVex vex;

    public VexMoveControlWrapper(EntityVex entityInsentient, ControllerMove move, ModeledEntity modeledEntity) {
        super(entityInsentient, move, modeledEntity);
        vex = entityInsentient;
    }

    @Override
    protected void defaultTick() {
        ControllerMove.Operation operation = getOperation();
        // Operations not listed leave the model state unchanged. For b and c, a d.eD() at or below
        // 1.0E-5 picks IDLE, so 0.0 gives IDLE and 0.01 gives WALK.
        switch (operation) {
            case a -> modeledEntity.setState(ModelState.IDLE);
            case b, c -> modeledEntity.setState(d.eD() <= 1.0E-5 ? ModelState.IDLE : ModelState.WALK);
            case d -> modeledEntity.setState(ModelState.JUMP);
        }

        if (operation == ControllerMove.Operation.b) {
            Vec3D vec3d = new Vec3D(d() - vex.dc(), e() - vex.de(), f() - vex.di());
            double distance = vec3d.f();
            boolean closeEnough = distance < vex.cw().a();
            if (closeEnough && (!vex.fz() || vex.cw().e(d(), e(), f()))) {
                // The state above was already picked from b, so this change reaches the model
                // state only on a later tick, through setOperation.
                operation = ControllerMove.Operation.a;
                vex.g(vex.da().a(0.5D));
            } else {
                vex.g(vex.da().e(vec3d.a(c() * 0.05D / distance)));
                if (vex.G() == null) {
                    Vec3D motion = vex.da();
                    // Multiplying by 57.295776 turns the radian result of fastAtan2 into degrees.
                    vex.o((float) TMath.fastAtan2(-motion.b, motion.d) * 57.295776F);
                } else {
                    double dx = vex.G().dc() - vex.dc();
                    double dz = vex.G().di() - vex.di();
                    vex.o((float) TMath.fastAtan2(-dx, dz) * 57.295776F);
                }

                vex.aX = vex.dn();
            }
        }

        setOperation(operation);
    }
}
