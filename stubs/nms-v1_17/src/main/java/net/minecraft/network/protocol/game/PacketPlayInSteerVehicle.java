// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.network.protocol.game.PacketPlayInSteerVehicle): the keys a
// riding player presses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Holds a riding player's sideways and forward input and jump and sneak flags as given; unlike the
 * server's packet, it cannot be read from or written to a buffer.
 */
public class PacketPlayInSteerVehicle implements Packet<PacketListenerPlayIn> {

    private final float a;
    private final float b;
    private final boolean c;
    private final boolean d;

    public PacketPlayInSteerVehicle(float sideways, float forward, boolean jumping, boolean sneaking) {
        this.a = sideways;
        this.b = forward;
        this.c = jumping;
        this.d = sneaking;
    }

    public float b() {
        return a;
    }

    public float c() {
        return b;
    }

    public boolean d() {
        return c;
    }

    public boolean e() {
        return d;
    }

    @Override
    public String toString() {
        return "PacketPlayInSteerVehicle";
    }
}
