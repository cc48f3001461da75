// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata): an
// entity's data values, all of them or only the changed ones (which clears the changed flag).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.DataWatcher;

public class PacketPlayOutEntityMetadata implements Packet<PacketListenerPlayOut> {

    private final int a;

    public PacketPlayOutEntityMetadata(int id, DataWatcher dataWatcher, boolean all) {
        this.a = id;
        if (!all)
            dataWatcher.b();
    }

    @Override
    public String toString() {
        return "PacketPlayOutEntityMetadata id=" + a;
    }
}
