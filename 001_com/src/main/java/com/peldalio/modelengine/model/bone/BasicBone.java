/*
 * Builds one live bone of an active model from its blueprint and, on each tick(), pulls the bone's
 * position and rotation from the model's animation handler and its yaw from the modeled entity.
 * Besides the exact values it keeps a client-side approximation of rotation and yaw that is eased
 * toward them over a few ticks when calibration is enabled. The static useCal and calAnimation
 * fields are shared by all bones and are only filled by updateConfigs(). Bones form a tree through
 * parent and a children map keyed by custom id, and spawn() and destroy() walk that tree
 * recursively.
 */
package com.peldalio.modelengine.model.bone;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.AnimationMode;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;
import com.peldalio.modelengine.api.utils.math.TMath;

import java.util.Map;

import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public class BasicBone implements ModelBone {
    
    /**
     * Static, so every bone reads the same values; they stay false and 0.0 until updateConfigs()
     * has run.
     */
    protected static boolean useCal;
    protected static double calAnimation;
    
    protected final String boneId;
    protected String customId;
    
    protected final ActiveModel activeModel;
    protected final BlueprintBone blueprintBone;
    protected ModelBone parent;
    /**
     * Concurrent map, keyed by each child's custom id as it was when addChild ran; a later
     * setCustomId does not re-key the entry.
     */
    protected final Map<String, ModelBone> children = Maps.newConcurrentMap();
    protected Vector position;
    protected float yaw;
    protected EulerAngle rotation;
    
    // Float.MAX_VALUE marks that no client yaw has been computed yet
    protected float clientAproxYaw = Float.MAX_VALUE;
    protected EulerAngle clientAproxRotation;
    protected boolean isHead;
    
    private final AnimationMode mode;
    /**
     * Ticks left in the current easing run; set to 3 whenever rotation or yaw changes and counted
     * down once per eased tick.
     */
    private float lerpCounter;
    
    public BasicBone(@NotNull ActiveModel model, @NotNull BlueprintBone bone) {
        activeModel = model;
        boneId = bone.getName();
        blueprintBone = bone;
        
        isHead = blueprintBone.check("head");
        
        // Starts at the entity's location plus the blueprint's global origin; clone() leaves the
        // vector returned by the entity unchanged.
        position = model.getModeledEntity().getLocation().clone().add(blueprintBone.getGlobalOrigin());
        rotation = blueprintBone.getLocalRotation();
        
        // Read once here, so a later change of the model's animation mode does not reach this
        // bone.
        mode = activeModel.getAnimationMode();
    }
    
    @Override
    public void tick() {
        switch (mode) {
            case A -> tickA();
            case B -> tickBC();
            case C -> tickBC();
        }
    }
    
    // Calculate calibration
    protected void tickA() {
        // The new rotation is compared with the stored one first, so that an unchanged rotation
        // does not restart the easing.
        position = activeModel.getAnimationHandler().getFinalPosition(this);
        EulerAngle newRotation = activeModel.getAnimationHandler().getFinalRotation(this);
        float newYaw = isHead && !activeModel.isLockYaw() ?
                activeModel.getModeledEntity().getHeadYaw() :
                activeModel.getModeledEntity().getBodyYaw();
        
        if (!rotation.equals(newRotation)) {
            rotation = newRotation;
            lerpCounter = 3;
        }
        // Yaws are compared after TMath.rotToByte, so a change that maps to the same value is
        // ignored and the old yaw is kept.
        if (TMath.rotToByte(yaw) != TMath.rotToByte(newYaw)) {
            yaw = newYaw;
            lerpCounter = 3;
        }
    
        if (useCal && lerpCounter > 0) {
            // With the counter at 3, 2 and 1 the ratio is 1/3, 1/2 and 1, so on the third eased
            // tick the approximation lands exactly on the target.
            double lerpRatio = 1.0F / lerpCounter;
            // Bones with no blueprint children, and the first tick while the approximation is
            // still null, snap straight to the exact rotation.
            clientAproxRotation = clientAproxRotation == null || blueprintBone.getChildren().isEmpty() ?
                    rotation :
                    TMath.slerp(clientAproxRotation, rotation, lerpRatio);
        
            // The sentinel check makes the first computed yaw snap to the real yaw rather than
            // interpolate from Float.MAX_VALUE.
            clientAproxYaw = shouldUseCalibration() && clientAproxYaw < Float.MAX_VALUE ?
                    TMath.rotLerp(clientAproxYaw, yaw, lerpRatio) :
                    yaw;
            lerpCounter--;
        } else {
            clientAproxRotation = rotation;
            clientAproxYaw = yaw;
        }
    }
    
    protected void tickBC() {
        position = activeModel.getAnimationHandler().getFinalPosition(this);
        rotation = activeModel.getAnimationHandler().getFinalRotation(this);
        float newYaw = isHead && !activeModel.isLockYaw() ?
                activeModel.getModeledEntity().getHeadYaw() :
                activeModel.getModeledEntity().getBodyYaw();
        
        if (TMath.rotToByte(yaw) != TMath.rotToByte(newYaw)) {
            yaw = newYaw;
            lerpCounter = 3;
        }
    
        if (useCal && lerpCounter > 0) {
            clientAproxYaw = shouldUseCalibration() && clientAproxYaw < Float.MAX_VALUE ?
                    TMath.rotLerp(clientAproxYaw, yaw, 1 / lerpCounter) :
                    yaw;
            lerpCounter--;
        } else {
            clientAproxYaw = yaw;
        }
    
        // Unlike yaw, rotation is eased every tick by the fixed configured factor, whether or not
        // calibration is on.
        clientAproxRotation = clientAproxRotation == null || blueprintBone.getChildren().isEmpty() ?
                rotation :
                TMath.slerp(clientAproxRotation, rotation, calAnimation);
    }
    
    @Override
    public void spawn() {
        // Ticking first gives this bone a current position and rotation before any child spawns.
        tick();
        children.values().forEach(ModelBone::spawn);
    }
    
    @Override
    public void destroy() {
        children.values().forEach(ModelBone::destroy);
        children.clear();
    }
    
    @Override
    public String getBoneId() {
        return boneId;
    }
    
    @Override
    public String getCustomId() {
        return customId != null ? customId : boneId;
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
    public void addChild(ModelBone child) {
        // A child that already has a parent is first removed from it under its custom id, so it is
        // never held by two parents at once.
        ModelBone parent = child.getParent();
        if (parent != null)
            parent.removeChild(child.getCustomId());
        
        child.setParent(this);
        // A child whose custom id is already present replaces the earlier entry.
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
    public float getClientAproxYaw() {
        return clientAproxYaw;
    }
    
    @Override
    public EulerAngle getClientAproxRotation() {
        return clientAproxRotation;
    }
    
    @Override
    public boolean isHead() {
        return isHead;
    }
    
    private boolean shouldUseCalibration() {
        // True for renderer bones, for any bone with a parent, and for bones with more than one
        // child.
        return this instanceof Renderer || parent != null || children.size() > 1;
    }
    
    public static void updateConfigs() {
        useCal = ConfigProperty.USE_CALIBRATION.getBoolean();
        calAnimation = ConfigProperty.CAL_ANIMATION.getDouble();
    }
}
