/*
 * Wraps a use-entity packet so its target resolves to a chosen entity id and its handling goes
 * through PatchedInteractHandler, while the other methods delegate to the original packet.
 */
package com.peldalio.modelengine.nms.v1_19_R3.network.interact;

import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.PacketListenerPlayIn;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class ServerboundInteractPacketWrapper extends PacketPlayInUseEntity {

    private final int relayedId;
    private final PacketPlayInUseEntity original;

    public ServerboundInteractPacketWrapper(int entityId, PacketPlayInUseEntity original) {
        // The superclass fields are filled by serializing the original without its id byte and
        // reading that body back.
        super(NetworkUtils.readData(original));
        this.relayedId = entityId;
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

    @Nullable
    @Override
    public Entity a(WorldServer world) {
        // handleInteract calls this as packet.a(server), so the clicked entity becomes the one
        // with relayedId.
        return world.b(relayedId);
    }

    @Override
    public boolean a() {
        return original.a();
    }

    @Override
    public void a(c handler) {
        original.a(handler);
    }
}
