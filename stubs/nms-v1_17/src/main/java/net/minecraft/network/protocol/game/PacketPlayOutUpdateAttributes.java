// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes).
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;

public class PacketPlayOutUpdateAttributes implements Packet<PacketListenerPlayOut> {

    private final int a;
    private final List<AttributeModifiable> b;

    public PacketPlayOutUpdateAttributes(int id, Collection<AttributeModifiable> attributes) {
        this.a = id;
        // This keeps the live attributes, while the server's packet snapshots each value and its
        // modifiers.
        this.b = new ArrayList<>(attributes);
    }

    @Override
    public String toString() {
        return "PacketPlayOutUpdateAttributes id=" + a;
    }
}
