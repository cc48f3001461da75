/*
 * Holds a vehicle entity id with an optional driver and a passenger list, exposed through b() and
 * i() on a PacketDataSerializer built over a null buffer.
 */
package com.peldalio.modelengine.nms.v1_16_R2.packet.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R2.PacketDataSerializer;

import org.bukkit.entity.Entity;

public class MountBuf extends PacketDataSerializer {

    public final int id;
    public final List<Entity> passengers = new ArrayList<>();
    public Entity driver = null;

    public MountBuf(int id) {
        super(null);
        this.id = id;
    }

    // Passenger ids, driver first
    public int[] b() {
        // Length is passengers plus one when a driver is set; a driver and two passengers give
        // {driverId, p1, p2}.
        int[] ints = new int[passengers.size() + (driver == null ? 0 : 1)];
        int i = 0;
        if (driver != null)
            ints[i++] = driver.getEntityId();
        for (Entity ent : passengers)
            ints[i++] = ent.getEntityId();

        return ints;
    }

    // Vehicle id
    public int i() {
        return id;
    }

}
