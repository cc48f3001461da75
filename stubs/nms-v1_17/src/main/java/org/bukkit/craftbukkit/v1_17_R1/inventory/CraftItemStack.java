// Stand-in for CraftBukkit 1.17 and 1.18.1 (org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack): only the members the plug-in calls.
package org.bukkit.craftbukkit.v1_17_R1.inventory;

import net.minecraft.world.item.ItemStack;

public class CraftItemStack {

    /** A server copy of the item: later changes to the item do not reach it. */
    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack item) {
        return item == null ? ItemStack.b : new ItemStack(item.clone());
    }
}
