/*
 * Wraps an entity-use packet so that its target lookup returns the entity with relayedId, while
 * serialization, the b() flag and callback dispatch are delegated to the original packet. The
 * parent is built from the original's serialized bytes, and handling the wrapper runs
 * PatchedInteractHandler.handleInteract instead of the default handling.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.network.interact;

import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
        // The parent constructor needs a buffer, so the original is serialized once just to build
        // it.
        super(NetworkUtils.readData(original));
        this.relayedId = relayedId;
        this.original = original;
    }

    @Override
    public void a(PacketDataSerializer buffer) {
        original.a(buffer);
    }

    @Override
    public void a(PacketListenerPlayIn listener) {
        PatchedInteractHandler.handleInteract(this, listener);
    }

    // Resolves the target to the relayed entity id instead of the one in the packet
    @Override
    public @Nullable Entity a(WorldServer level) {
        // May return null, which handleInteract treats as no target.
        return level.b(relayedId);
    }

    @Override
    public boolean b() {
        return original.b();
    }

    @Override
    public void a(c handler) {
        original.a(handler);
    }
}
