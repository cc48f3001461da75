// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutEntityTeleport implements Packet<PacketListenerPlayOut> {

    private final int a;
    /**
     * Only the position is held here, while the server's packet also carries yaw, pitch and a
     * ground flag.
     */
    private final double b;
    private final double c;
    private final double d;

    public PacketPlayOutEntityTeleport(Entity entity) {
        this.a = entity.getId();
        this.b = entity.locX();
        this.c = entity.locY();
        this.d = entity.locZ();
    }

    @Override
    public String toString() {
        return "PacketPlayOutEntityTeleport id=" + a;
    }
}
