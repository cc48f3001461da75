/*
 * Wraps either a leather armor meta or a potion meta, whichever constructor was used, so callers
 * can color items and set model data or enchantments without knowing which kind they hold. Only
 * one of the two fields is ever non-null, and every method routes through that one.
 */
package com.peldalio.modelengine.api.model.armorstand;

import org.bukkit.Color;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.jetbrains.annotations.NotNull;

public class ColorableMeta {

    private final LeatherArmorMeta leatherArmorMeta;
    private final PotionMeta potionMeta;

    public ColorableMeta(LeatherArmorMeta meta) {
        this.leatherArmorMeta = meta;
        this.potionMeta = null;
    }

    public ColorableMeta(PotionMeta meta) {
        this.leatherArmorMeta = null;
        this.potionMeta = meta;
    }

    /**
     * Only the non-null meta is recolored, so exactly one of the two branches runs.
     */
    public void setColor(Color color) {
        if(leatherArmorMeta != null)
            leatherArmorMeta.setColor(color);
        if(potionMeta != null)
            potionMeta.setColor(color);
    }

    public void setCustomModelData(int data) {
        getMeta().setCustomModelData(data);
    }

    public boolean addEnchant(@NotNull Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return getMeta().addEnchant(ench, level, ignoreLevelRestriction);
    }

    public boolean removeEnchant(@NotNull Enchantment ench) {
        return getMeta().removeEnchant(ench);
    }

    /**
     * Returns the meta given to the constructor, or null if the constructor was passed null.
     */
    public ItemMeta getMeta() {
        return leatherArmorMeta != null ? leatherArmorMeta : potionMeta;
    }
}
