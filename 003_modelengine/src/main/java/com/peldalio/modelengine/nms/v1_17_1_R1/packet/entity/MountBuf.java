/*
 * Holds an entity id plus an optional driver and passengers, on a serializer built with a null
 * buffer, and overrides c() and j() to return them.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity;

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

    @Override
    public int[] c() {
        // Driver first: driver 5 with passengers 7 and 8 gives [5, 7, 8]; with no driver, [7, 8].
        int[] ints = new int[passengers.size() + (driver == null ? 0 : 1)];

        int i = 0;
        if (driver != null) {
            ints[i++] = driver.getEntityId();
        }

        for (Entity ent : passengers) {
            ints[i++] = ent.getEntityId();
        }

        return ints;
    }

    @Override
    public int j() {
        return id;
    }
}
