/*
 * Bone drawn through a BoneRenderer from the entity handler, registered with the model's renderer
 * handler, and marked as ghost when its blueprint says so. Its tick uses the same yaw scheme as
 * the hand bone: a byte-quantised yaw change starts a three-tick blend of the client yaw. With
 * calibration on, the client rotation is also smoothed from the previous one.
 */
package com.peldalio.modelengine.model.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.utils.math.TMath;

import org.bukkit.util.EulerAngle;
import org.jetbrains.annotations.NotNull;

public class RendererBone extends BasicBone implements Renderer {
    protected final BoneRenderer renderer;
    protected EulerAngle clientAproxRotation;
    protected double clientAproxYaw = 0;
    protected final boolean isGhost;

    /**
     * Ticks left in the yaw blend. It is set to 3 on a yaw change and counts down only while
     * calibration is on.
     */
    protected double yawCounter;

    public RendererBone(@NotNull ActiveModel model, @NotNull BlueprintBone bone) {
        super(model, bone);
        this.renderer = ModelEngineAPI.getEntityHandler().createBoneRenderer(this);
        model.getRendererHandler().registerSpecialBone(this);
        isGhost = bone.check("ghost");
    }

    @Override
    public void spawn() {
        super.spawn();
        renderer.initialize();
        // Spawned after super.spawn, so the renderer starts from the freshly ticked pose.
        renderer.spawn();
    }

    @Override
    public void destroy() {
        renderer.despawn();
        this.activeModel.getRendererHandler().unregisterSpecialBone(boneId);
        super.destroy();
    }

    @Override
    public void tick() {
        float newYaw = isHead && !activeModel.isLockYaw() ? activeModel.getModeledEntity().getHeadYaw() : activeModel.getModeledEntity().getBodyYaw();
        if (TMath.rotToByte(yaw) != TMath.rotToByte(newYaw)) {
           yaw = newYaw;
           yawCounter = 3;
        }
        if (RendererBone.useCal && yawCounter > 0) {
            // Dividing by the remaining count closes the gap in thirds, then halves, then fully,
            // so a 30-degree turn adds 10, 10 and 10.
            clientAproxYaw += TMath.degreeDifference((float) clientAproxYaw, yaw) * (1 / yawCounter);
            yawCounter--;
        } else
            clientAproxYaw = yaw;

        this.position = activeModel.getAnimationHandler().getFinalPosition(this);
        this.rotation = activeModel.getAnimationHandler().getFinalRotation(this);
        // The first tick has no previous approximation, so the raw rotation seeds it.
        this.clientAproxRotation = (clientAproxRotation != null && RendererBone.useCal) ? TMath.smoothSlerp(clientAproxRotation, clientAproxRotation, rotation, rotation, RendererBone.calModeB) : rotation;
    }

    @Override
    public BoneRenderer getRenderer() {
        return renderer;
    }

    @Override
    public EulerAngle getClientAproxRotation() {
        return clientAproxRotation;
    }

    @Override
    public double getClientAproxYaw() {
        return clientAproxYaw;
    }

    @Override
    public boolean isGhost() {
        return isGhost;
    }
}
