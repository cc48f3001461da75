package com.peldalio.modelengine.nms.v1_18_R2.packet.entity;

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

    // Supplies the mounted entity ids, driver first, to the packet reading this buffer
    public int[] c() {
        // Length counts the driver only when one is set; e.g. two passengers plus a driver give
        // three ids, with the driver at index 0 and passengers following in list order.
        int[] passengers = new int[this.passengers.size() + (driver == null ? 0 : 1)];
        int i = 0;
        if (driver != null)
            passengers[i++] = driver.getEntityId();
        for (Entity entity : this.passengers)
            passengers[i++] = entity.getEntityId();

        return passengers;
    }

    // Supplies the vehicle id to the packet reading this buffer
    public int j() {
        return id;
    }
}
