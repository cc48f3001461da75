/*
 * Bone parts that show what the owning living entity holds in its off hand (Left) or main hand
 * (Right), sending the item to the stand only when it changes.
 */
package com.peldalio.modelengine.model.part;

import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public abstract class MEHandEntity extends MEPartEntity {

    public MEHandEntity(BlueprintBone bone) {
        super(bone);
    }

    private ItemStack pItem;

    @Override
    public void tick(List<? extends StateProperty> states) {
        super.tick(states);
        // Items are read only for living entities; the check compares references, so a different
        // ItemStack object triggers an update even if equal, and pItem starts null.
        if (entity != null && entity.getEntity().isLivingEntity()) {
            ItemStack item = getItem();
            if (item != pItem) {
                stand.setItem(getItem());
                pItem = item;
            }
        }
    }

    protected abstract ItemStack getItem();

    public static class Left extends MEHandEntity {

        public Left(BlueprintBone bone) {
            super(bone);
        }

        @Override
        protected ItemStack getItem() {
            return entity.getEntity().getItemInOffHand();
        }
    }

    public static class Right extends MEHandEntity {

        public Right(BlueprintBone bone) {
            super(bone);
        }

        @Override
        protected ItemStack getItem() {
            return entity.getEntity().getItemInMainHand();
        }
    }
}
