/*
 * Stands in for a serialized mount payload with a null buffer: c() returns the ids of the driver
 * and the passengers, and j() returns the id fixed at construction.
 */
package com.peldalio.modelengine.nms.v1_17_R1.packet.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.PacketDataSerializer;

import org.bukkit.entity.Entity;

public class MountBuf extends PacketDataSerializer {

    public final int id;
    public final List<Entity> passengers = new ArrayList<>();
    public Entity driver = null;

    public MountBuf(int id) {
        super(null);
        this.id = id;
    }

    public int[] c() {
        // The driver comes first, then passengers in list order: a driver plus two passengers
        // gives a length-3 array with the driver id at index 0.
        int[] ints = new int[passengers.size() + (driver == null ? 0 : 1)];

        int i = 0;
        if(driver != null) {
            ints[i++] = driver.getEntityId();
        }

        for(Entity ent : passengers) {
            ints[i++] = ent.getEntityId();
        }
        return ints;
    }

    public int j() {
        return this.id;
    }

}
