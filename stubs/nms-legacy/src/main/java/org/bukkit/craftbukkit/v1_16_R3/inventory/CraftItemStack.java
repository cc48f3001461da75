// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack): only the members this plug-in calls.
package org.bukkit.craftbukkit.v1_16_R3.inventory;

import net.minecraft.server.v1_16_R3.ItemStack;

public class CraftItemStack {
	public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack item) {
		return new ItemStack(item.clone());
	}
}
