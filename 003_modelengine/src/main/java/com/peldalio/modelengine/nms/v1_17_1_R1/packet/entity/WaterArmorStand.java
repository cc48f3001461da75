/*
 * Armor stand subclass whose only addition, bC_2, always returns true; its constructor passes
 * straight to the base armor stand.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity;

import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.level.World;

public class WaterArmorStand extends EntityArmorStand {

    public WaterArmorStand(World world, double x, double y, double z) {
        super(world, x, y, z);
    }

    public boolean bC_2() {
        return true;
    }
}
