package com.peldalio.modelengine.nms.v1_19_R2.entity.controller.special;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_R2.entity.controller.MoveControlWrapper;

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
        // The operation is read once and then written back at the end, so changing it to a inside
        // the b branch is what setOperation stores.
        ControllerMove.Operation operation = getOperation();
        switch(operation) {
            case a -> modeledEntity.setState(ModelState.IDLE);
            // For b and c, the model shows IDLE when this.d.eQ() is at most 1.0E-5 and WALK
            // otherwise.
            case b, c -> modeledEntity.setState(this.d.eQ() <= 1.0E-5 ? ModelState.IDLE : ModelState.WALK);
            case d -> modeledEntity.setState(ModelState.JUMP);
        }

        if (operation == ControllerMove.Operation.b) {
            Vec3D vec3d = new Vec3D(d() - vex.dk(), e() - vex.dm(), f() - vex.dq());
            double d0 = vec3d.f();
            boolean flag = d0 < vex.cD().a();
            boolean flag1 = vex.fM();
            boolean flag2 = vex.cD().e(d(), e(), f());
            if (flag && (!flag1 || flag2)) {
                // Dropping to a here means the next tick's switch shows IDLE for this wrapper.
                operation = ControllerMove.Operation.a;
                vex.f(vex.di().a(0.5));
            } else {
                vex.f(vex.di().e(vec3d.a(c() * 0.05 / d0)));
                if (vex.H() == null) {
                    Vec3D vec3d1 = vex.di();
                    // fastAtan2 returns radians and the factor 180/π turns them into degrees; a
                    // result of π/2 becomes 90.
                    vex.p((float) TMath.fastAtan2(-vec3d1.c, vec3d1.e) * (180F / (float) Math.PI));
                } else {
                    double d1 = vex.H().dk() - vex.dk();
                    double d2 = vex.H().dq() - vex.dq();
                    vex.p((float)TMath.fastAtan2(-d1, d2) * (180F / (float)Math.PI));
                }

                vex.aX = vex.dv();
            }
        }

        setOperation(operation);
    }
}
