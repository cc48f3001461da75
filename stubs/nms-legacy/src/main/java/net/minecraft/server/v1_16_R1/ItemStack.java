// Stand-in for the 1.16.1 server internals (net.minecraft.server.v1_16_R1.ItemStack): only the members this plug-in calls.
package net.minecraft.server.v1_16_R1;

/** An item as the server holds it: here a copy of the Bukkit stack, or none for the empty stack. */
public final class ItemStack {
	public static final ItemStack b = new ItemStack(null);
	private final org.bukkit.inventory.ItemStack item;

	public ItemStack(org.bukkit.inventory.ItemStack item) {
		this.item = item;
	}
}
