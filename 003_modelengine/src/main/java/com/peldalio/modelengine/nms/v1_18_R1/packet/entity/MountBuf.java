/*
 * Extends the packet serializer with no backing buffer: j() returns the fixed id given at
 * construction, and c() returns the entity ids of the driver and then each passenger.
 */
package com.peldalio.modelengine.nms.v1_18_R1.packet.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.PacketDataSerializer;

import org.bukkit.entity.Entity;

public class MountBuf extends PacketDataSerializer {

    public final int id;
    public final List<org.bukkit.entity.Entity> passengers = new ArrayList<>();
    public Entity driver = null;

    public MountBuf(int id) {
        super(null);
        this.id = id;
    }

    public int[] c() {
        // The length counts the driver only when one is set, so driver 7 with passengers 3 and 4
        // gives {7, 3, 4}.
        int[] ints = new int[passengers.size() + (driver == null ? 0 : 1)];
        int i = 0;
        if (driver != null)
            ints[i++] = driver.getEntityId();
        for (Entity ent : passengers)
            ints[i++] = ent.getEntityId();
        return ints;
    }

    @Override
    public int j() {
        return id;
    }
}
