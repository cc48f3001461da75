// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): only the members this plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.craftbukkit.inventory.StandInItemMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
	private Material type;
	private ItemMeta meta;

	public ItemStack(Material type) {
		this.type = type;
	}

	public Material getType() { return type; }

	/** A copy of the item's meta, or null for air; changes count once set back with setItemMeta. */
	public ItemMeta getItemMeta() {
		if (type == Material.AIR) return null;
		return meta == null ? new StandInItemMeta() : ((StandInItemMeta) meta).clone();
	}

	public boolean setItemMeta(ItemMeta itemMeta) {
		this.meta = itemMeta == null ? null : ((StandInItemMeta) itemMeta).clone();
		return true;
	}

	@Override
	public ItemStack clone() {
		try {
			ItemStack copy = (ItemStack) super.clone();
			if (meta != null) copy.meta = ((StandInItemMeta) meta).clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public String toString() { return "ItemStack{" + type + (meta == null ? "" : " x " + meta) + "}"; }
}
