// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.network.protocol.game.PacketPlayOutEntityHeadRotation).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Holds the entity id and yaw byte but, unlike the server's packet, never writes them to a buffer.
 */
public class PacketPlayOutEntityHeadRotation implements Packet<PacketListenerPlayOut> {

    private final int a;
    private final byte b;

    public PacketPlayOutEntityHeadRotation(Entity entity, byte yaw) {
        this.a = entity.getId();
        this.b = yaw;
    }

    @Override
    public String toString() {
        return "PacketPlayOutEntityHeadRotation id=" + a;
    }
}
