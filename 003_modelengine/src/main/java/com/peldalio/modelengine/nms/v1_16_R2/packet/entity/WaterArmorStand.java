/*
 * Armor stand subtype that differs from the base only in one method returning a constant.
 */
package com.peldalio.modelengine.nms.v1_16_R2.packet.entity;

import net.minecraft.server.v1_16_R2.EntityArmorStand;
import net.minecraft.server.v1_16_R2.World;

public class WaterArmorStand extends EntityArmorStand {

    public WaterArmorStand(World world, double x, double y, double z) {
        super(world, x, y, z);
    }

    /**
     * Always returns true.
     */
    public boolean bs() {
        return true;
    }
}
