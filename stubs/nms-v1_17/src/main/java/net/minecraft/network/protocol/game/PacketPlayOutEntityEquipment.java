// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment).
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Only holds the entity id and slot list; unlike the server's packet, it never writes the items to
 * a buffer.
 */
public class PacketPlayOutEntityEquipment implements Packet<PacketListenerPlayOut> {

    private final int a;
    private final List<Pair<EnumItemSlot, ItemStack>> b;

    public PacketPlayOutEntityEquipment(int id, List<Pair<EnumItemSlot, ItemStack>> slots) {
        this.a = id;
        this.b = slots;
    }

    @Override
    public String toString() {
        return "PacketPlayOutEntityEquipment id=" + a;
    }
}
