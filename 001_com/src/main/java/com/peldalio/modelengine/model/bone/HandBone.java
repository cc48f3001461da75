/*
 * Bone that shows an item through a hand renderer obtained from the entity handler, and registers
 * itself with the model's item holder handler. Each tick, after the normal bone update, it can
 * copy the item from an equipment slot of the modeled entity's base and pass it on to the
 * renderer. It sends a new item or display slot to the renderer only when that value actually
 * differs from the stored one.
 */
package com.peldalio.modelengine.model.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class HandBone extends BasicBone implements ItemHolder {
    
    protected final HandRenderer handRenderer;
    protected EquipmentSlot trackedSlot;
    
    protected boolean leftHand;
    
    protected ItemStack itemStack;
    protected FakeEntity.DisplaySlot display;
    
    public HandBone(@NotNull ActiveModel model, @NotNull BlueprintBone bone, FakeEntity.DisplaySlot display) {
        super(model, bone);
        this.display = display;
        
        handRenderer = ModelEngineAPI.getEntityHandler().createHandRenderer(this);
        model.getItemHolderHandler().registerSpecialBone(this);
    }
    
    @Override
    public void tick() {
        super.tick();
        // With no tracked slot set, the item stays whatever setItemStack last received.
        if (trackedSlot == null) return;
        
        ItemStack item = activeModel.getModeledEntity().getBase().getItemInSlot(trackedSlot);
        // A missing item is swapped for EMPTY, because setItemStack requires a non-null stack.
        if (item == null) item = EMPTY;
        
        setItemStack(item);
    }
    
    @Override
    public void spawn() {
        // super.spawn() runs a first tick, so a tracked item is already stored before the renderer
        // is initialized and spawned.
        super.spawn();
        handRenderer.initialize();
        handRenderer.spawn();
    }
    
    @Override
    public void destroy() {
        handRenderer.despawn();
        // Unregistered by boneId, the bone's blueprint name, not by its custom id.
        activeModel.getItemHolderHandler().unregisterSpecialBone(boneId);
    
        super.destroy();
    }
    
    @Override
    public void setItemStack(@NotNull ItemStack itemStack) {
        // A stack similar to the current one is skipped, so the renderer is not refreshed every
        // tick while the same item stays in the slot.
        if (itemStack.isSimilar(this.itemStack))
            return;
        
        this.itemStack = itemStack;
        handRenderer.setModel(itemStack);
    }
    
    @Override
    public void setDisplay(FakeEntity.DisplaySlot displaySlot) {
        if (display == displaySlot) return;
        
        this.display = displaySlot;
        handRenderer.setDisplay(display);
    }
    
    @Override
    public HandRenderer getHandRenderer() {
        return handRenderer;
    }
    
    @Override
    public void setTrackedSlot(EquipmentSlot trackedSlot) {
        this.trackedSlot = trackedSlot;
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
