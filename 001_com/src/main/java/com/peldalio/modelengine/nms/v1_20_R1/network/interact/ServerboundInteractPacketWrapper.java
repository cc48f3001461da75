/*
 * Wraps an existing use-entity packet so that handling goes to PatchedInteractHandler and the
 * target is looked up by relayedId instead of the packet's own id. The a(serializer), a() and a(c)
 * calls are passed through to the original packet.
 */
package com.peldalio.modelengine.nms.v1_20_R1.network.interact;

import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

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
        // The superclass receives the buffer built by NetworkUtils.readData from the original
        // packet.
        super(NetworkUtils.readData(original));
        this.relayedId = relayedId;
        this.original = original;
    }

    @Override
    public void a(PacketDataSerializer serializer) {
        original.a(serializer);
    }

    @Override
    public void a(PacketListenerPlayIn listener) {
        PatchedInteractHandler.handleInteract(this, listener);
    }

    @Override
    @Nullable
    public Entity a(WorldServer worldserver) {
        // Null when no entity has relayedId, in which case handleInteract stops after its early
        // checks.
        return worldserver.b(relayedId);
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
