/*
 * A use-entity packet that keeps the wrapped packet's action, hand, target vector and sneak flag
 * but resolves its target to a fixed entity id. Handling is routed to PatchedInteractHandler.
 * Serialization writes the wrapped packet, not the relayed id.
 */
package com.peldalio.modelengine.nms.v1_16_R3.network.interact;

import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import net.minecraft.server.v1_16_R3.Entity;
import net.minecraft.server.v1_16_R3.EnumHand;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketListenerPlayIn;
import net.minecraft.server.v1_16_R3.PacketPlayInUseEntity;
import net.minecraft.server.v1_16_R3.Vec3D;
import net.minecraft.server.v1_16_R3.World;

import org.jetbrains.annotations.Nullable;

public class ServerboundInteractPacketWrapper extends PacketPlayInUseEntity {

    /**
     * Entity id returned by a(World) in place of the id carried by the wrapped packet.
     */
    private final int relayedId;
    private final PacketPlayInUseEntity original;

    public ServerboundInteractPacketWrapper(int relayedId, PacketPlayInUseEntity original) {
        this.relayedId = relayedId;
        this.original = original;
    }

    @Override
    public void a(PacketDataSerializer packetDataSerializer) {
        // Writes the wrapped packet's data, so the serialized form carries its original target
        // rather than relayedId.
        NetworkUtils.writeData(original, packetDataSerializer);
    }

    @Override
    public void a(PacketListenerPlayIn packetListenerPlayIn) {
        PatchedInteractHandler.handleInteract(this, packetListenerPlayIn);
    }

    @Nullable
    @Override
    public Entity a(World world) {
        // Returns null when the world has no entity with relayedId, and the handler then returns
        // early.
        return world.getEntity(relayedId);
    }

    @Override
    public PacketPlayInUseEntity.EnumEntityUseAction b() {
        return original.b();
    }

    @Nullable
    @Override
    public EnumHand c() {
        return original.c();
    }

    @Override
    public Vec3D d() {
        return original.d();
    }

    @Override
    public boolean e() {
        return original.e();
    }
}
