/*
 * Armor stand subclass that only forwards its constructor and adds a method returning true
 * unconditionally.
 */
package com.peldalio.modelengine.nms.v1_17_R1.packet.entity;

import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.level.World;

public class WaterArmorStand extends EntityArmorStand {

    public WaterArmorStand(World worldIn, double x, double y, double z) {
        super(worldIn, x, y, z);
    }

    public boolean bC_2() {
        return true;
    }
}
