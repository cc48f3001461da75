/*
 * Armor stand subclass whose bp method always returns true; the constructor just passes the world
 * and coordinates to the base class.
 */
package com.peldalio.modelengine.nms.v1_16_R1.packet.entity;

import net.minecraft.server.v1_16_R1.EntityArmorStand;
import net.minecraft.server.v1_16_R1.World;

public class WaterArmorStand extends EntityArmorStand {

    public WaterArmorStand(World world, double x, double y, double z) {
        super(world, x, y, z);
    }

    public boolean bp() {
        return true;
    }
}
