/*
 * An armor stand entity that keeps its parent's constructor and overrides only bL(), which always
 * returns true.
 */
package com.peldalio.modelengine.nms.v1_19_R1.packet.entity;

import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.level.World;

public class WaterArmorStand extends EntityArmorStand {
    public WaterArmorStand(World world, double x, double y, double z) {
        super(world, x, y, z);
    }

    @Override
    public boolean bL() {
        return true;
    }
}
