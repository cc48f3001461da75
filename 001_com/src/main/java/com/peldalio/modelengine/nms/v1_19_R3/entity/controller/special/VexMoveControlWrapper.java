/*
 * Maps each tick's move operation to the modeled entity's animation state. For operation b, it
 * then moves the vex relative to the point d(), e(), f(). When close enough, it scales the
 * velocity by 0.5 and switches to a. Otherwise it adds a step along the offset to the velocity,
 * sets the angle through f and copies dw() into aT. The possibly changed operation is stored at
 * the end.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.controller.special;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_R3.entity.controller.MoveControlWrapper;

import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.entity.monster.EntityVex;
import net.minecraft.world.phys.Vec3D;

public class VexMoveControlWrapper extends MoveControlWrapper {

    private final EntityVex vex;

    public VexMoveControlWrapper(EntityVex vex, ControllerMove oldControl, ModeledEntity modeledEntity) {
        super(vex, oldControl, modeledEntity);
        this.vex = vex;
    }

    @Override
    protected void defaultTick() {
        ControllerMove.Operation operation = this.getOperation();
        switch (operation) {
            case a -> modeledEntity.setState(ModelState.IDLE);
            // The state is picked from the operation before the steering below can turn b into a,
            // so an arriving vex still shows WALK or IDLE for this tick.
            case b, c -> modeledEntity.setState(this.d.eW() <= 1.0E-5D ? ModelState.IDLE : ModelState.WALK);
            case d -> modeledEntity.setState(ModelState.JUMP);
        }

        if (operation == Operation.b) {
            Vec3D vec3 = new Vec3D(this.d() - this.vex.dl(), this.e() - this.vex.dn(), this.f() - this.vex.dr());
            double distance = vec3.f();
            boolean closeEnough = distance < this.vex.cD().a();
            boolean charging = this.vex.fS();
            boolean insideTarget = this.vex.cD().e(this.d(), this.e(), this.f());

            // Arrival needs a distance below cD().a(); while fS() is true, cD().e(d(), e(), f())
            // must also hold.
            if (closeEnough && (!charging || insideTarget)) {
                operation = Operation.a;
                this.vex.f(this.vex.dj().a(0.5D));
            } else {
                // vec3 is scaled by c() * 0.05 / distance. For example, c() = 1 and distance = 4 give a
                // factor of 0.0125.
                this.vex.f(this.vex.dj().e(vec3.a(this.c() * 0.05D / distance)));

                // With no P_() the angle passed to f comes from the new velocity dj(); otherwise
                // it points toward P_()'s dl/dr position.
                if (this.vex.P_() == null) {
                    Vec3D motion = this.vex.dj();
                    this.vex.f((float) TMath.fastAtan2(-motion.c, motion.e) * (180F / (float)Math.PI));
                } else {
                    double dx = this.vex.P_().dl() - this.vex.dl();
                    double dz = this.vex.P_().dr() - this.vex.dr();
                    this.vex.f((float)TMath.fastAtan2(-dx, dz) * (180F / (float)Math.PI));
                }

                this.vex.aT = this.vex.dw();
            }
        }

        this.setOperation(operation);
    }
}
