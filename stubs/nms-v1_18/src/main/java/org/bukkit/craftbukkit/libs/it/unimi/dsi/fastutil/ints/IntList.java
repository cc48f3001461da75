// Stand-in for the relocated copy of fastutil in CraftBukkit 1.18.1 (org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints.IntList): the
// same list as fastutil's.
package org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints;

public interface IntList extends it.unimi.dsi.fastutil.ints.IntList {
}
