// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.item.ItemStack): a copy of a Bukkit item.
package net.minecraft.world.item;

public class ItemStack {

    /** The empty stack. */
    public static final ItemStack b = new ItemStack(null);

    private final org.bukkit.inventory.ItemStack item;

    public ItemStack(org.bukkit.inventory.ItemStack item) {
        this.item = item;
    }
}
