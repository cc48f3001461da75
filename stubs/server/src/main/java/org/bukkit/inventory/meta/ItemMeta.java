// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta): only the members this plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.enchantments.Enchantment;

public interface ItemMeta {
	void setCustomModelData(Integer data);

	boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

	boolean removeEnchant(Enchantment ench);
}
