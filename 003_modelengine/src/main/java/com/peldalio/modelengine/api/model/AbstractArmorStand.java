/*
 * Base WrapperArmorStand whose size, and the vertical offset that goes with it, are fixed at
 * construction, either from a flag or from a PartEntity. The spawn, move and item methods are
 * empty, and the getters return defaults for subclasses to override. It keeps only the
 * item-visibility flag as state that changes.
 */
package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.model.armorstand.WrapperArmorStand;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public abstract class AbstractArmorStand implements WrapperArmorStand {

    protected static final double tPi = Math.PI * 2;

    /**
     * Vertical offsets; offset picks smallOffset for small stands and largeOffset otherwise.
     */
    protected static final double smallOffset = -0.726;
    protected static final double largeOffset = -1.4375;
    protected static final double cloudOffset = -0.375;

    /**
     * Final and set once in each constructor, so a stand can't change size after it is built.
     */
    protected final boolean isSmall;
    protected final double offset;
    protected boolean isItemVisible;
    protected PartEntity part;

    public AbstractArmorStand() {
        isItemVisible = true;
        isSmall = false;
        // The no-argument form always builds a large stand.
        offset = largeOffset;
    }

    public AbstractArmorStand(boolean isSmall) {
        isItemVisible = true;
        this.isSmall = isSmall;
        offset = isSmall ? smallOffset : largeOffset;
    }

    /**
     * Takes its size from the part and keeps the part, so model must not be null.
     */
    public AbstractArmorStand(PartEntity model) {
        isItemVisible = true;
        part = model;
        isSmall = model.isSmall();
        offset = isSmall ? smallOffset : largeOffset;
    }

    @Override
    public void spawn(Player player) {}

    @Override
    public void setPosition(Location location) {}

    @Override
    public void setRotation(EulerAngle rotation) {}

    @Override
    public void setItem(ItemStack item) {}

    @Override
    public void setMeta(ItemMeta meta) {}

    @Override
    public void despawn(Player player) {}

    @Override
    public void spawnToWorld(World world) {}

    @Override
    public void setItemVisibility(boolean visible) {
        isItemVisible = visible;
    }

    @Override
    public ItemMeta getMeta() {
        return null;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public boolean isItemVisible() {
        return isItemVisible;
    }

    public Entity getEntity() {
        return null;
    }

    /**
     * Signed shortest turn from pivot to limb in radians, wrapped into [-π, π]. For pivot 6.0 and
     * limb 0.2, pivot becomes -0.283 and the result is 0.483.
     */
    protected double angleDiff(double pivot, double limb) {
        pivot = pivot > Math.PI ? pivot - tPi : pivot;
        limb = limb > Math.PI ? limb - tPi : limb;

        double diff = limb - pivot;

        if (diff > Math.PI)
            diff -= tPi;
        else if (diff < -Math.PI)
            diff += tPi;

        return diff;
    }
}
