// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.network.protocol.game.PacketPlayOutAnimation): an entity's
// animation, such as a swing of the main (0) or off hand (3).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutAnimation implements Packet<PacketListenerPlayOut> {

    private final int a;
    private final int b;

    public PacketPlayOutAnimation(Entity entity, int animation) {
        this.a = entity.getId();
        this.b = animation;
    }

    @Override
    public String toString() {
        return "PacketPlayOutAnimation id=" + a;
    }
}
