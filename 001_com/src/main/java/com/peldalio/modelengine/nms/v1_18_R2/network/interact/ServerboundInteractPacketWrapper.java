/*
 * Wraps a use-entity packet so that it resolves to another entity while keeping the original's
 * action: entity resolution uses relayedId, handling goes to PatchedInteractHandler, and writing,
 * b() and callback dispatch pass to the original packet.
 */
package com.peldalio.modelengine.nms.v1_18_R2.network.interact;

import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.PacketListenerPlayIn;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class ServerboundInteractPacketWrapper extends PacketPlayInUseEntity {

    private final int relayedId;
    private final PacketPlayInUseEntity original;

    public ServerboundInteractPacketWrapper(int relayedId, PacketPlayInUseEntity packet) {
        // The superclass is built from the original's serialized bytes, so its own fields match
        // the original's.
        super(NetworkUtils.readData(packet));
        this.relayedId = relayedId;
        this.original = packet;
    }

    @Override
    public void a(PacketDataSerializer packetdataserializer) {

        this.original.a(packetdataserializer);
    }

    @Override
    public void a(PacketListenerPlayIn packetlistenerplayin) {
        PatchedInteractHandler.handleInteract(this, packetlistenerplayin);
    }

    @Nullable
    @Override
    public Entity a(WorldServer worldserver) {
        // Passes relayedId, not the packet's own id, to worldserver.b; handleInteract takes this
        // result as its target.
        return worldserver.b(this.relayedId);
    }

    @Override
    public boolean b() {
        return this.original.b();
    }

    @Override
    public void a(PacketPlayInUseEntity.c handler) {
        this.original.a(handler);
    }
}
