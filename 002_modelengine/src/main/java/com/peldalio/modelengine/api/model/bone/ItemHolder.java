/*
 * Bone that holds an ItemStack and shows it through a HandRenderer in a chosen
 * FakeEntity.DisplaySlot, also reporting an approximate client-side rotation and yaw.
 */
package com.peldalio.modelengine.api.model.bone;

import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.jetbrains.annotations.NotNull;

public interface ItemHolder extends ModelBone {

    HandRenderer getHandRenderer();

    void setItemStack(@NotNull ItemStack itemStack);

    ItemStack getItemStack();

    void setDisplay(FakeEntity.DisplaySlot display);

    FakeEntity.DisplaySlot getDisplay();

    EulerAngle getClientAproxRotation();

    double getClientAproxYaw();
}
