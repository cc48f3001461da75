/*
 * Holds a vehicle entity id with an optional driver and a passenger list, built on a
 * PacketDataSerializer that is given no buffer.
 */
package com.peldalio.modelengine.nms.v1_14_R1.packet.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_14_R1.PacketDataSerializer;

import org.bukkit.entity.Entity;

public class MountBuf extends PacketDataSerializer {

    public final int id;
    public final List<Entity> passengers = new ArrayList<>();
    public org.bukkit.entity.Entity driver = null;

    public MountBuf(int id) {
        super(null);
        this.id = id;
    }

    public int[] b() {
        // The array has room for the driver only when one is set; a driver with two passengers
        // gives driver, first, second.
        int[] ints = new int[passengers.size() + (driver == null ? 0 : 1)];
        int i = 0;
        if (driver != null)
            ints[i++] = driver.getEntityId();
        for (org.bukkit.entity.Entity ent : passengers)
            ints[i++] = ent.getEntityId();
        return ints;
    }

    public int i() {
        return id;
    }
}
