// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn): only the members the plug-in calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.EntityHuman;

public class PacketPlayOutNamedEntitySpawn implements Packet<PacketListenerPlayOut> {

    private final int a;
    private final UUID b;

    public PacketPlayOutNamedEntitySpawn(EntityHuman entity) {
        this.a = entity.ae();
        this.b = entity.cm();
    }

    public UUID c() {
        return b;
    }

    @Override
    public String toString() {
        return "PacketPlayOutNamedEntitySpawn id=" + a;
    }
}
