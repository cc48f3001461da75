/*
 * Wraps a use-entity packet so that it resolves to the entity with relayedId instead of the one
 * the client named, and is handled by PatchedInteractHandler. Serialization, b() and action
 * dispatch are passed to the original packet.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.network.interact;

import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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
        // Serializes the original and reads it back through the parent constructor, so the
        // inherited fields mirror it.
        super(NetworkUtils.readData(original));
        this.relayedId = relayedId;
        this.original = original;
    }

    public void a(PacketDataSerializer packetdataserializer) {
        this.original.a(packetdataserializer);
    }

    public void a(PacketListenerPlayIn packetlistenerplayin) {
        PatchedInteractHandler.handleInteract(this, packetlistenerplayin);
    }

    @Nullable
    public Entity a(WorldServer worldserver) {
        // handleInteract then looks up sub-hitbox data for this entity.
        return worldserver.b(this.relayedId);
    }

    public boolean b() {
        return this.original.b();
    }

    public void a(PacketPlayInUseEntity.c handler) {
        this.original.a(handler);
    }
}
