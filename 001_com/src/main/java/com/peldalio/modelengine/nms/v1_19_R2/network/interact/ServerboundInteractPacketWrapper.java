/*
 * Wraps an incoming entity-use packet so its target resolves to a chosen entity id, and its
 * handling runs through PatchedInteractHandler. The base state is rebuilt from the original
 * packet's serialized bytes. Serialization, b() and callback dispatch all delegate to the original
 * packet.
 */
package com.peldalio.modelengine.nms.v1_19_R2.network.interact;

import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.PacketListenerPlayIn;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class ServerboundInteractPacketWrapper extends PacketPlayInUseEntity {
    private final int relayedId;
    private final PacketPlayInUseEntity original;

    public ServerboundInteractPacketWrapper(int relayedId, PacketPlayInUseEntity original) {
        // readData serializes the original into a fresh buffer, and the base constructor reads it
        // back.
        super(NetworkUtils.readData(original));
        this.relayedId = relayedId;
        this.original = original;
    }

    @Override
    public void a(PacketDataSerializer buffer) {
        // Writes the original's bytes, so relayedId never appears in the serialized form.
        original.a(buffer);
    }

    @Override
    public void a(PacketListenerPlayIn listener) {
        PatchedInteractHandler.handleInteract(this, listener);
    }

    @Nullable
    @Override
    public Entity a(WorldServer level) {
        // Returns null for an unknown id, and handleInteract then stops.
        return level.b(relayedId);
    }

    @Override
    public boolean b() {
        return original.b();
    }

    @Override
    public void a(PacketPlayInUseEntity.c handler) {
        original.a(handler);
    }
}
