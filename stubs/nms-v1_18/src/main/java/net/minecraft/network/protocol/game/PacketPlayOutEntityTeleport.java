// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutEntityTeleport implements Packet<PacketListenerPlayOut> {

    private final int a;
    private final double b;
    private final double c;
    private final double d;

    /**
     * Unlike the server's packet, no rotation or on-ground flag is kept.
     */
    public PacketPlayOutEntityTeleport(Entity entity) {
        this.a = entity.ae();
        this.b = entity.dc();
        this.c = entity.de();
        this.d = entity.di();
    }

    @Override
    public String toString() {
        return "PacketPlayOutEntityTeleport id=" + a;
    }
}
