/*
 * Armor stand subclass whose only change is that bH() always returns true, whatever the stand's
 * state.
 */
package com.peldalio.modelengine.nms.v1_18_R2.packet.entity;

import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.level.World;

public class WaterArmorStand extends EntityArmorStand {

    public WaterArmorStand(World world, double x, double y, double z) {
        super(world, x, y, z);
    }

    @Override
    public boolean bH() {
        return true;
    }
}
