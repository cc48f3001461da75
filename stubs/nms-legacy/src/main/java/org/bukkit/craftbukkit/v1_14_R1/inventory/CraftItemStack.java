// Stand-in for CraftBukkit 1.14 (org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack): only the members this plug-in calls.
package org.bukkit.craftbukkit.v1_14_R1.inventory;

import net.minecraft.server.v1_14_R1.ItemStack;

public class CraftItemStack {
	public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack item) {
		return new ItemStack(item.clone());
	}
}
