package com.peldalio.modelengine.nms.v1_15_R1.packet.entity;

import net.minecraft.server.v1_15_R1.EntityArmorStand;
import net.minecraft.server.v1_15_R1.World;

/**
 * This is an EntityArmorStand whose bi() always returns true.
 */
public class WaterArmorStand extends EntityArmorStand {

    public WaterArmorStand(World world, double x, double y, double z) {
        super(world, x, y, z);
    }

    // Overrides the server-side check so it always reports true
    public boolean bi() {
        return true;
    }
}
