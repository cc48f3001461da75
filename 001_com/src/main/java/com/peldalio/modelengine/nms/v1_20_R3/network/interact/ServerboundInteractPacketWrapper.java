/*
 * Stands in for a use-entity packet whose target should be a different entity. Serialization,
 * callback dispatch and the a() flag all defer to original, while target lookup uses relayedId and
 * handling goes through PatchedInteractHandler.
 */
package com.peldalio.modelengine.nms.v1_20_R3.network.interact;

import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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
        // The superclass is initialized from the data that original's a writes into a fresh buffer
        // via readData.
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
        // Handling runs the patched handler with this wrapper, so the overridden target lookup
        // below is the one it uses.
        PatchedInteractHandler.handleInteract(this, listener);
    }

    /**
     * Uses relayedId for the lookup instead of any target carried by original.
     */
    @Override
    public @Nullable Entity a(WorldServer level) {
        return level.b(relayedId);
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
