/*
 * Describes a model bone that shows an item, with the hand renderer that draws it, the equipment
 * slot it tracks, the item it holds and the display slot it uses.
 */
package com.peldalio.modelengine.api.model.bone;

import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public interface ItemHolder extends ModelBone {
    /**
     * A shared air stack that can stand for holding no item.
     */
    ItemStack EMPTY = new ItemStack(Material.AIR);

    HandRenderer getHandRenderer();

    void setTrackedSlot(EquipmentSlot slot);

    void setItemStack(@NotNull ItemStack itemStack);

    ItemStack getItemStack();

    void setDisplay(FakeEntity.DisplaySlot display);

    FakeEntity.DisplaySlot getDisplay();
}
