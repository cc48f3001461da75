/*
 * Wraps an entity-use packet so that it resolves to a different entity id and is handled by
 * PatchedInteractHandler. Apart from that lookup and the handling, its behaviour is delegated to
 * the original packet.
 */
package com.peldalio.modelengine.nms.v1_18_R1.network.interact;

import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
        // Re-serializes the original and reads it back through the superclass constructor, so the
        // inherited fields match the original's.
        super(NetworkUtils.readData(original));
        this.relayedId = relayedId;
        this.original = original;
    }

    @Override
    public void a(PacketDataSerializer buf) {
        original.a(buf);
    }

    @Override
    public void a(PacketListenerPlayIn listener) {
        PatchedInteractHandler.handleInteract(this, listener);
    }

    @Override
    @Nullable
    public Entity a(WorldServer world) {
        // Looks up relayedId instead of the id in the packet, so handleInteract treats the relayed
        // entity as the clicked one.
        return world.b(relayedId);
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
