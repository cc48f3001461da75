/*
 * Maps the wrapped controller's operation to a model animation state every tick, then runs extra
 * movement handling when the operation is b. In that branch, diff runs from the vex's dr(), dt(),
 * dx() to this controller's d(), e(), f(). Below the cH() threshold, the operation drops to a and
 * dp() is halved; otherwise a scaled diff is added and a rotation is set. The resulting operation
 * is stored through setOperation.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.controller.special;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R3.entity.controller.MoveControlWrapper;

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
        ControllerMove.Operation operation = this.getOperation();
        switch (operation) {
            case a -> modeledEntity.setState(ModelState.IDLE);
            // Operations b and c show WALK only when this.d.ff() exceeds 0.00001; an operation
            // outside a to d leaves the state unchanged.
            case b, c -> modeledEntity.setState(this.d.ff() <= 0.00001D ? ModelState.IDLE : ModelState.WALK);
            case d -> modeledEntity.setState(ModelState.JUMP);
        }

        // The state above came from the operation before this block, so a switch to a here changes
        // only what setOperation stores, not this tick's state.
        if (operation == ControllerMove.Operation.b) {
            Vec3D diff = new Vec3D(this.d() - this.vex.dr(), this.e() - this.vex.dt(), this.f() - this.vex.dx());
            double distance = diff.f();
            if (distance < this.vex.cH().a() && (!this.vex.gf() || this.vex.cH().e(this.d(), this.e(), this.f()))) {
                operation = ControllerMove.Operation.a;
                this.vex.g(this.vex.dp().a(0.5D));
            } else {
                // diff is scaled by c() * 0.05 / distance; e.g. c() = 1.0 and distance = 2.0 give a factor
                // of 0.025.
                this.vex.g(this.vex.dp().e(diff.a(this.c() * 0.05D / distance)));
                if (this.vex.q() == null) {
                    Vec3D motion = this.vex.dp();
                    // Multiplying by 57.295776 turns the fastAtan2 result from radians into
                    // degrees.
                    this.vex.r((float)TMath.fastAtan2(-motion.c, motion.e) * 57.295776F);
                } else {
                    double offsetX = this.vex.q().dr() - this.vex.dr();
                    double offsetZ = this.vex.q().dx() - this.vex.dx();
                    this.vex.r((float)TMath.fastAtan2(-offsetX, offsetZ) * 57.295776F);
                }

                this.vex.aU = this.vex.dC();
            }
        }
        super.setOperation(operation);
    }
}
