/*
 * Operations on one armor stand that shows an item: spawning or despawning it for a player or
 * world, moving and rotating it, and changing its item.
 */
package com.peldalio.modelengine.api.model.armorstand;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public interface WrapperArmorStand {

    void spawn(Player player);

    void setPosition(Location location);

    /**
     * Bukkit EulerAngle components are radians, not degrees.
     */
    void setRotation(EulerAngle pose);

    void setItem(ItemStack adapter);

    void setMeta(ItemMeta meta);

    void despawn(Player player);

    void spawnToWorld(World creator);

    /**
     * Hides or shows the held item without despawning the stand.
     */
    void setItemVisibility(boolean visible);

    ItemMeta getMeta();

    boolean isItemVisible();

    int getId();
}
