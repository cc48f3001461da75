/*
 * Bone that shows a name tag through a NametagPoint. The name can be a plain string or any object
 * whose toString() is read again on every tick, so the tag keeps up with a changing object.
 * Visibility is read and written on the point directly.
 */
package com.peldalio.modelengine.model.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.Nameable;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;

import org.jetbrains.annotations.NotNull;

public class NametagBone extends BasicBone implements Nameable {

    private final NametagPoint nametagPoint;
    private String customName;
    /**
     * When set, each tick overwrites the name with this object's toString(), so a plain string set
     * later lasts only until the next tick.
     */
    private Object customNameObject;

    public NametagBone(@NotNull ActiveModel model, @NotNull BlueprintBone bone) {
        super(model, bone);

        this.nametagPoint = ModelEngineAPI.getEntityHandler().createNametagPoint(this);
        model.getNametagHandler().registerSpecialBone(this);
    }

    @Override
    public void tick() {
        super.tick();
        if (customNameObject != null)
            setCustomName(customNameObject.toString());
    }

    @Override
    public void spawn() {
        super.spawn();
        nametagPoint.initialize();
        nametagPoint.spawn();
    }

    @Override
    public void destroy() {
        // The point is despawned first, then the bone unregisters by blueprint bone id and its
        // children are destroyed.
        nametagPoint.despawn();
        this.activeModel.getNametagHandler().unregisterSpecialBone(boneId);
        super.destroy();
    }

    @Override
    public void setCustomName(Object object) {
        this.customNameObject = object;
        // The object must be non-null, because toString() is called on it at once.
        setCustomName(object.toString());
    }

    @Override
    public void setCustomName(String name) {
        this.customName = name;
        nametagPoint.setCustomName(name);
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        nametagPoint.setCustomNameVisible(flag);
    }

    @Override
    public boolean isCustomNameVisible() {
        return nametagPoint.isCustomNameVisible();
    }

    @Override
    public NametagPoint getNametagPoint() {
        return nametagPoint;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public Object getCustomNameObject() {
        return customNameObject;
    }
}
