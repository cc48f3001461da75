/*
 * Wraps a use-entity packet with a substitute entity id. Entity lookup resolves relayedId, and
 * handling is routed to PatchedInteractHandler. Writing to a buffer, the flag read through b, and
 * handler dispatch all delegate to the kept original packet.
 */
package com.peldalio.modelengine.nms.v1_17_R1.network.interact;

import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.PacketListenerPlayIn;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class ServerboundInteractPacketWrapper extends PacketPlayInUseEntity {

	private final int relayedId;
	private final PacketPlayInUseEntity original;

	/**
	 * The super constructor receives a re-serialized copy of packet from readData, which fills the
	 * base fields. original is kept for delegation.
	 */
	public ServerboundInteractPacketWrapper(int relayedId, PacketPlayInUseEntity packet) {
		super(NetworkUtils.readData(packet));
		this.relayedId = relayedId;
		this.original = packet;
	}


	@Override
	public void a(PacketDataSerializer packetDataSerializer) {
		original.a(packetDataSerializer);
	}

	@Override
	public void a(PacketListenerPlayIn packetlistenerplayin) {
		PatchedInteractHandler.handleInteract(this, packetlistenerplayin);
	}

	@Nullable
	@Override
	public Entity a(WorldServer worldServer) {
		// The entity comes from relayedId, not from the id carried in the packet data.
		return worldServer.b(relayedId);
	}

	@Override
	public boolean b() {
		return original.b();
	}

	@Override
	public void a(c packetplayinuseentity_handler) {
		original.a(packetplayinuseentity_handler);
	}
}
