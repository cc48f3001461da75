/*
 * Armor stand subtype that differs from EntityArmorStand only in that its bH() override always
 * returns true; the constructor passes the world and coordinates straight through.
 */
package com.peldalio.modelengine.nms.v1_18_R1.packet.entity;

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
