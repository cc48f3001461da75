// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity): only the members the plug-in calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutSpawnEntity implements Packet<PacketListenerPlayOut> {

    private final int a;
    private final UUID b;

    public PacketPlayOutSpawnEntity(Entity entity) {
        this.a = entity.getId();
        this.b = entity.getUniqueID();
    }

    public UUID c() {
        return b;
    }

    @Override
    public String toString() {
        return "PacketPlayOutSpawnEntity id=" + a;
    }
}
