package com.peldalio.modelengine.nms.v1_16_R3.packet.entity;

import net.minecraft.server.v1_16_R3.EntityArmorStand;
import net.minecraft.server.v1_16_R3.World;

public class WaterArmorStand extends EntityArmorStand {

    public WaterArmorStand(World world, double x, double y, double z) {
        super(world, x, y, z);
    }

    // Obfuscated server method, forced to always return true for this stand
    public boolean bt() {
        return true;
    }
}
