// Stand-in for the CraftBukkit item meta (org.bukkit.craftbukkit.inventory.StandInItemMeta): only the members this plug-in calls.
package org.bukkit.craftbukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Color;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;

/** One meta class for every item: custom model data, enchantments and a color. */
public class StandInItemMeta implements LeatherArmorMeta, PotionMeta, Cloneable {
	private Integer customModelData;
	private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
	private Color color;

	@Override
	public void setCustomModelData(Integer data) { this.customModelData = data; }

	public Integer getCustomModelData() { return customModelData; }

	@Override
	public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
		// ignoreLevelRestriction is not checked, so any level is stored, while Bukkit refuses a
		// level above the enchantment's maximum unless that flag is true.
		Integer old = enchants.put(ench, level);
		return old == null || old != level;
	}

	@Override
	public boolean removeEnchant(Enchantment ench) { return enchants.remove(ench) != null; }

	public Map<Enchantment, Integer> getEnchants() { return enchants; }

	@Override
	public void setColor(Color color) { this.color = color; }

	public Color getColor() { return color; }

	@Override
	public StandInItemMeta clone() {
		try {
			StandInItemMeta copy = (StandInItemMeta) super.clone();
			copy.enchants = new LinkedHashMap<>(enchants);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public String toString() { return "meta{model=" + customModelData + ", enchants=" + enchants + ", color=" + color + "}"; }
}
