/*
 * Packet data serializer with no backing buffer that carries an entity id and a
 * driver-plus-passengers list, handing them out through b() and i().
 */
package com.peldalio.modelengine.nms.v1_15_R1.packet.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_15_R1.PacketDataSerializer;

import org.bukkit.entity.Entity;

public class MountBuf extends PacketDataSerializer {
    public final int id;
    public final List<Entity> passengers = new ArrayList<>();
    public Entity driver = null;

    public MountBuf(int id) {
        super(null);
        this.id = id;
    }

    public int[] b() {
        // The driver comes first and the passengers follow in list order; a driver with two
        // passengers gives a length-3 array with the driver at index 0.
        int[] ints = new int[passengers.size() + (driver == null ? 0 : 1)];
        int i = 0;
        if (driver != null)
            ints[i++] = driver.getEntityId();
        for (Entity ent : passengers)
            ints[i++] = ent.getEntityId();
        return ints;
    }

    public int i() {
        return id;
    }
}
