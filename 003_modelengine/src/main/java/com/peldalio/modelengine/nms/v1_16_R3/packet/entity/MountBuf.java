/*
 * Holds a mount id with an optional driver and a list of passengers, and answers b() and i() from
 * those fields instead of from bytes; the superclass is given null.
 */
package com.peldalio.modelengine.nms.v1_16_R3.packet.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R3.PacketDataSerializer;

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

        // The driver comes first: driver id 5 with passengers 7 and 9 gives [5, 7, 9].
        int[] ints = new int[passengers.size() + (driver == null ? 0 : 1)];
        int i = 0;
        if(driver != null)
            ints[i++] = driver.getEntityId();
        for(Entity ent : passengers) {
            ints[i++] = ent.getEntityId();
        }
        return ints;
    }

    public int i() {
        return id;
    }
}
