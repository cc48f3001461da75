/*
 * Bone that holds an item, drawn through a HandRenderer from the entity handler and registered
 * with the model's item holder handler. Its tick works out yaw and pose itself instead of calling
 * the base tick. When calibration is on, it also keeps smoothed client approximations of yaw and
 * rotation. Item and display changes reach the renderer only when they differ from the stored
 * ones.
 */
package com.peldalio.modelengine.model.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.utils.math.TMath;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.jetbrains.annotations.NotNull;

public class HandBone extends BasicBone implements ItemHolder {

    protected final HandRenderer handRenderer;
    protected EulerAngle clientAproxRotation;
    protected double clientAproxYaw = 0;

    protected boolean leftHand;
    protected ItemStack itemStack;
    protected FakeEntity.DisplaySlot display;

    protected double lerpCounter;

    public HandBone(@NotNull ActiveModel model, @NotNull BlueprintBone bone, FakeEntity.DisplaySlot display) {
        super(model, bone);

        this.handRenderer = ModelEngineAPI.getEntityHandler().createHandRenderer(this);
        model.getItemHolderHandler().registerSpecialBone(this);

        // The renderer already exists here, and display starts null, so any non-null slot is
        // passed on to it.
        setDisplay(display);
    }

    @Override
    public void spawn() {
        super.spawn();
        handRenderer.initialize();
        handRenderer.spawn();
    }

    @Override
    public void destroy() {
        handRenderer.despawn();
        this.activeModel.getItemHolderHandler().unregisterSpecialBone(boneId);
        super.destroy();
    }

    @Override
    public void tick() {
        float newYaw = isHead && !activeModel.isLockYaw() ? activeModel.getModeledEntity().getHeadYaw() : activeModel.getModeledEntity().getBodyYaw();
        // Yaw is compared after byte quantisation, so a change too small to alter the byte leaves
        // yaw as it is. A real change restarts a three-tick blend.
        if (TMath.rotToByte(yaw) != TMath.rotToByte(newYaw)) {
            yaw = newYaw;
            lerpCounter = 3;
        }
        if (HandBone.useCal && lerpCounter > 0) {
            // Adds 1/3, then 1/2, then all of the remaining gap. With degreeDifference giving that
            // gap, a turn from 0 to 90 goes 30, 60, 90. Without calibration the yaw snaps at once.
            clientAproxYaw += TMath.degreeDifference((float) clientAproxYaw, yaw) * (1 / lerpCounter);
            lerpCounter--;
        } else
            clientAproxYaw = yaw;

        this.position = activeModel.getAnimationHandler().getFinalPosition(this);
        this.rotation = activeModel.getAnimationHandler().getFinalRotation(this);
        // On the first tick, or without calibration, the raw rotation is used. After that, the
        // previous approximation and the new rotation go to smoothSlerp with calModeB.
        this.clientAproxRotation = (clientAproxRotation != null && HandBone.useCal) ? TMath.smoothSlerp(clientAproxRotation, clientAproxRotation, rotation, rotation, HandBone.calModeB) : rotation;
    }

    @Override
    public void setItemStack(@NotNull ItemStack itemStack) {
        // Bukkit's isSimilar returns false for null, so the first item always reaches the
        // renderer.
        if (itemStack.isSimilar(this.itemStack))
            return;

        this.itemStack = itemStack;
        handRenderer.setModel(itemStack);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot displaySlot) {
        if (this.display == displaySlot)
            return;

        this.display = displaySlot;
        handRenderer.setDisplay(display);
    }

    @Override
    public HandRenderer getHandRenderer() {
        return handRenderer;
    }

    @Override
    public EulerAngle getClientAproxRotation() {
        return clientAproxRotation;
    }

    @Override
    public double getClientAproxYaw() {
        return clientAproxYaw;
    }

    public boolean isLeftHand() {
        return leftHand;
    }

    @Override
    public ItemStack getItemStack() {
        return itemStack;
    }

    @Override
    public FakeEntity.DisplaySlot getDisplay() {
        return display;
    }
}
