package com.peldalio.modelengine.nms.v1_16_R1.packet.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_16_R1.PacketDataSerializer;

import org.bukkit.entity.Entity;

/**
 * Serializer with no backing buffer (super(null)). Only the overridden readers can be relied on.
 */
public class MountBuf extends PacketDataSerializer {
    public final int id;
    public final List<Entity> passengers = new ArrayList<>();
    public Entity driver = null;

    public MountBuf(int id) {
        super(null);
        this.id = id;
    }

    // Supplies the passenger id array when a mount packet reads from this buffer
    public int[] b() {
        // With a driver and two passengers the array has length 3, and the driver's id comes
        // first.
        int[] ints = new int[passengers.size() + (driver == null ? 0 : 1)];
        int i = 0;

        if(driver != null)
            ints[i++] = driver.getEntityId();

        for (Entity ent : passengers) {
            ints[i++] = ent.getEntityId();
        }

        return ints;
    }

    // Supplies the vehicle id when a mount packet reads from this buffer
    public int i() {
        return id;
    }

}
