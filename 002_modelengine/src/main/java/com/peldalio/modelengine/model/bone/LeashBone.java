/*
 * Bone that carries a leash attachment point. Its LeashPoint comes from the entity handler at
 * field initialisation, after the base constructor has set the bone's fields, and the bone
 * registers with the model's leash handler. Spawn poses the bone before the point is initialised
 * and spawned, and leash id and holder calls pass straight to the point.
 */
package com.peldalio.modelengine.model.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.Leashable;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;

import org.jetbrains.annotations.NotNull;

public class LeashBone extends BasicBone implements Leashable {
    private final LeashPoint leashPoint = ModelEngineAPI.getEntityHandler().createLeashPoint(this);

    public LeashBone(@NotNull ActiveModel model, @NotNull BlueprintBone bone) {
        super(model, bone);

        model.getLeashHandler().registerSpecialBone(this);
    }

    @Override
    public void spawn() {
        super.spawn();
        leashPoint.initialize();
        leashPoint.spawn();
    }

    @Override
    public void destroy() {
        leashPoint.despawn();
        // Unregisters by blueprint bone id, not by custom id.
        this.activeModel.getLeashHandler().unregisterSpecialBone(boneId);
        super.destroy();
    }

    @Override
    public int getLeashId() {
        return leashPoint.getLeashId();
    }

    @Override
    public void setHolder(int entity) {
        leashPoint.setHolder(entity);
    }

    @Override
    public int getHolder() {
        return leashPoint.getHolder();
    }

    @Override
    public LeashPoint getLeashPoint() {
        return leashPoint;
    }
}
