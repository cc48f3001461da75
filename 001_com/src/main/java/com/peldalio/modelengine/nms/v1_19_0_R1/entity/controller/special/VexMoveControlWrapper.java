/*
 * Moves a vex each tick and keeps the modeled entity's animation state in step with that movement.
 * defaultTick first picks IDLE, WALK or JUMP from the current move operation. Only for operation b
 * does it then steer toward the point d(), e(), f(), or end the move when the vex arrives. The
 * operation it ends with, which may have changed from b to a, is written back through
 * setOperation, so the next tick starts from it.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.controller.special;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.controller.MoveControlWrapper;

import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.entity.monster.EntityVex;
import net.minecraft.world.phys.Vec3D;

public class VexMoveControlWrapper extends MoveControlWrapper {

    private final EntityVex vex;

    public VexMoveControlWrapper(EntityVex vexControl, ControllerMove controllerMove, ModeledEntity entity) {
        super(vexControl, controllerMove, entity);

        vex = vexControl;
    }

    @Override
    protected void defaultTick() {

        ControllerMove.Operation moveControlOperation = getOperation();

        // Map the current move operation to a model animation state
        switch (moveControlOperation){
            case a:
                modeledEntity.setState(ModelState.IDLE);
                break;
            case b:
            case c:
                // Operations b and c count as walking only when this.d.eL() is above 1e-05; a
                // value at or below that threshold keeps the model IDLE.
                modeledEntity.setState(this.d.eL() <= 1e-05 ? ModelState.IDLE : ModelState.WALK);
                break;
            case d:
                modeledEntity.setState(ModelState.JUMP);
                break;
            default:
                break;
        }

        if (moveControlOperation == ControllerMove.Operation.b) {
            Vec3D direction = new Vec3D(d() - vex.dg(), e() - vex.di(), f() - vex.dm());
            double distance = direction.f();

            boolean isArrived = distance < vex.cz().a();
            boolean charging = vex.fK();
            boolean canStopAt = vex.cz().e(d(), e(), f());

            // Arrival needs distance below vex.cz().a(). While vex.fK() is true, vex.cz().e(...)
            // must also accept the target, or steering continues.
            if (isArrived && (!charging || canStopAt)) {
                moveControlOperation = ControllerMove.Operation.a;
                vex.f(vex.de().a(0.5D));
            } else {
                vex.f(vex.de().e(direction.a(c() * 0.05D / distance)));
                if (vex.G() == null) {

                    Vec3D speed = vex.de();
                    // 57.295776 converts the atan2 result from radians to degrees. With
                    // fastAtan2(-x, z), x = 0 and z = 1 give 0, and x = 1 and z = 0 give -90.
                    vex.o((float) TMath.fastAtan2(-speed.c, speed.e) * 57.295776F);
                } else {
                    double dx = vex.G().dg() - vex.dg();
                    double dz = vex.G().dm() - vex.dm();
                    vex.o((float) TMath.fastAtan2(-dx, dz) * 57.295776F);
                }

                vex.aX = vex.dr();
            }
        }

        // Without this write-back, the switch to operation a on arrival would be lost.
        setOperation(moveControlOperation);
    }
}
