// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.network.protocol.game.PacketPlayOutMount): a vehicle and the
// ids of its passengers, from the entity or read from a buffer.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutMount implements Packet<PacketListenerPlayOut> {

    private final int a;
    private final int[] b;

    public PacketPlayOutMount(Entity vehicle) {
        this.a = vehicle.getId();
        this.b = vehicle.getPassengers().stream().mapToInt(Entity::getId).toArray();
    }

    public PacketPlayOutMount(PacketDataSerializer buf) {
        this.a = buf.j();
        this.b = buf.c();
    }

    @Override
    public String toString() {
        return "PacketPlayOutMount id=" + a;
    }
}
