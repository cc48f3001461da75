/*
 * Wraps an incoming PacketPlayInUseEntity so that its target entity resolves to relayedId, while
 * serialization, the a() flag and handler dispatch all come from the original packet. Its listener
 * hook sends handling to PatchedInteractHandler, which asks this wrapper for the target.
 */
package com.peldalio.modelengine.nms.v1_20_R2.network.interact;

import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketListenerPlayIn;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class ServerboundInteractPacketWrapper extends PacketPlayInUseEntity {
    
    private final int relayedId;
    private final PacketPlayInUseEntity original;
    
    public ServerboundInteractPacketWrapper(int relayedId, PacketPlayInUseEntity original) {
        // readData writes the original's bytes into a fresh buffer, so the superclass is built
        // from the same data the original holds.
        super(NetworkUtils.readData((Packet<?>) original));
        this.relayedId = relayedId;
        this.original = original;
    }

    @Override
    public void a(PacketDataSerializer serializer) {
        original.a(serializer);
    }

    @Override
    public void a(PacketListenerPlayIn listener) {
        // handleInteract then calls a(world) on this wrapper, so the relayed entity becomes the
        // clicked one.
        PatchedInteractHandler.handleInteract(this, listener);
    }

    // Resolves the target to the relayed entity instead of the id sent by the client
    @Override
    public @Nullable Entity a(WorldServer world) {
        return world.b(relayedId);
    }

    @Override
    public boolean a() {
        return original.a();
    }

    @Override
    public void a(PacketPlayInUseEntity.c handler) {
        // Dispatch goes through the original, so the original packet decides which callback on the
        // handler runs.
        original.a(handler);
    }
}
