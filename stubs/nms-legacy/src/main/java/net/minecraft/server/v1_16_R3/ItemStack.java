// Stand-in for the server internals (net.minecraft.server.v1_16_R3.ItemStack): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

/** An item as the server holds it: here a copy of the Bukkit stack, or none for the empty stack. */
public final class ItemStack {
	public static final ItemStack b = new ItemStack(null);
	private final org.bukkit.inventory.ItemStack item;

	public ItemStack(org.bukkit.inventory.ItemStack item) {
		this.item = item;
	}
}
