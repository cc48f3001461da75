/*
 * Holds one bone's place in a model's bone tree and its current pose. Construction takes the id,
 * head flag and local rotation from the blueprint, and seeds position as the entity location plus
 * the bone's global origin. Each tick picks head or body yaw and asks the model's animation
 * handler for the final position and rotation. Spawn and destroy walk the child tree recursively,
 * and subclasses wrap their renderer or point around these calls.
 */
package com.peldalio.modelengine.model.bone;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;

import java.util.Map;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

// Basic data holder for a bone
public class BasicBone implements ModelBone {

    // Toggles
    protected static boolean useCal;
    /**
     * Shared by every bone and set only by updateConfigs from the calibration config. The
     * subclasses read them to smooth yaw and rotation.
     */
    protected static double calModeB;

    protected final String boneId;
    protected String customId;
    protected final ActiveModel activeModel;
    protected final BlueprintBone blueprintBone;
    protected ModelBone parent;
    protected final Map<String, ModelBone> children = Maps.newConcurrentMap();
    protected Vector position;
    protected float yaw;
    protected EulerAngle rotation;

    protected boolean isHead;

    public BasicBone(@NotNull ActiveModel model, @NotNull BlueprintBone bone) {
        this.activeModel = model;
        this.boneId = bone.getName();

        this.blueprintBone = bone;

        this.isHead = blueprintBone.check("head");
        // The entity location is cloned before the origin is added, so the entity's cached vector
        // stays unchanged.
        this.position = model.getModeledEntity().getLocation().clone().add(bone.getGlobalOrigin());
        this.rotation = bone.getLocalRotation();
    }

    @Override
    public void tick() {
        // Head bones follow head yaw unless the model locks yaw; every other bone follows body
        // yaw.
        this.yaw = isHead && !activeModel.isLockYaw() ? activeModel.getModeledEntity().getHeadYaw() : activeModel.getModeledEntity().getBodyYaw();

        this.position = activeModel.getAnimationHandler().getFinalPosition(this);
        this.rotation = activeModel.getAnimationHandler().getFinalRotation(this);
    }

    @Override
    public void spawn() {
        // Ticking first gives the bone a current pose before its children spawn beneath it.
        tick();
        children.values().forEach(ModelBone::spawn);
    }

    @Override
    public void destroy() {
        children.values().forEach(ModelBone::destroy);
        children.clear();
    }


    @Override
    public String getCustomId() {
        // Falls back to the blueprint name when no custom id is set, and children are keyed by
        // this value.
        return customId != null ? customId : boneId;
    }

    @Override
    public void addChild(ModelBone child) {
        ModelBone parent = child.getParent();
        // Detaches the child from its current parent first, so a bone is listed under only one
        // parent at a time.
        if (parent != null)
            parent.removeChild(child.getCustomId());

        child.setParent(this);
        children.put(child.getCustomId(), child);
    }

    @Override
    public ModelBone removeChild(String child) {
        return children.remove(child);
    }

    @Override
    public void setParent(ModelBone parent) {
        this.parent = parent;
    }

    public static void updateConfigs() {
        BasicBone.useCal = ConfigProperty.USE_CALIBRATION.getBoolean();
        BasicBone.calModeB = ConfigProperty.CAL_ANIMATION_B.getDouble();
    }

    @Override
    public String getBoneId() {
        return boneId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    @Override
    public ActiveModel getActiveModel() {
        return activeModel;
    }

    @Override
    public BlueprintBone getBlueprintBone() {
        return blueprintBone;
    }

    @Override
    public ModelBone getParent() {
        return parent;
    }

    @Override
    public Map<String, ModelBone> getChildren() {
        return children;
    }

    @Override
    public Vector getPosition() {
        return position;
    }

    @Override
    public float getYaw() {
        return yaw;
    }

    @Override
    public EulerAngle getRotation() {
        return rotation;
    }

    @Override
    public boolean isHead() {
        return isHead;
    }
}
