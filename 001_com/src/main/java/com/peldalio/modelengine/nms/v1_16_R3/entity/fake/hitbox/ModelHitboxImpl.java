/*
 * Builds and sends a client-side stack of fake slimes that approximates an entity's hitbox, and
 * relays every slime's id through the interaction ticker to one UUID. refresh must run first: it
 * sizes the slimes from the hitbox supplier, mounts each new slime on the one before and
 * precomputes the destroy packet. spawn sends every slime's spawn and metadata packets before the
 * mount packets. update teleports only the bottom slime, and despawn sends the stored destroy
 * packet. All public methods synchronize on the instance.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.Getter;

import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class ModelHitboxImpl implements ModelHitbox {

	@Getter
	private final BaseEntity<?> baseEntity;
	private final UUID uuid;
	private final Supplier<Hitbox> hitboxSupplier;
	private final Supplier<Vector> locationSupplier;

	/**
	 * EMPTY until the first refresh, which reads the range manager from the base entity; spawn,
	 * despawn and update send to its players in range.
	 */
	private RangeManager rangeManager = RangeManager.EMPTY;
	private final List<FakeSlime> hitboxStack = new ArrayList<>();
	private final List<Packet<?>> stackOrder = new ArrayList<>();

	private PacketPlayOutEntityDestroy despawnPacket;

	/**
	 * Uses the base entity's own UUID, hitbox and location.
	 */
	public ModelHitboxImpl(BaseEntity<?> baseEntity) {
		this(baseEntity, baseEntity.getUniqueId(), baseEntity::getHitbox,
				() -> baseEntity.getLocation().toVector());
	}

	public ModelHitboxImpl(BaseEntity<?> entity, UUID uuid, Supplier<Hitbox> hitboxSupplier,
						   Supplier<Vector> locationSupplier) {
		baseEntity = entity;
		this.uuid = uuid;
		this.hitboxSupplier = hitboxSupplier;
		this.locationSupplier = locationSupplier;
	}

	@Override
	public synchronized void refresh() {
		// Relays for the old slimes are removed before the lists are cleared, since their ids are
		// lost afterwards.
		removeInteraction();
		hitboxStack.clear();
		stackOrder.clear();
		rangeManager = baseEntity.getRangeManager();
		Hitbox hitbox = hitboxSupplier.get();
		Vector loc = locationSupplier.get();

		// The slime size is the width divided by 0.5202, rounded by TMath.biasRound and never
		// below 1; a width of 1.0404 gives a ratio of exactly 2.
		int size = Math.max(TMath.biasRound(hitbox.getWidth() / 0.5202, 0.2), 1);
		FakeSlime base = new FakeSlime(loc.getX(), loc.getY(), loc.getZ());
		ModelEngineAPI.getInteractionTicker().setModelRelay(base.getEntityId(), uuid);
		base.setSize(size);
		hitboxStack.add(base);

		double listHeight = size * 0.5202;
		// The layer count is the height left above the base slime divided by three quarters of its
		// height: size 2 and height 2.5 give (2.5 - 1.0404) / 0.7803, about 1.87, before
		// biasRound. A result of zero or less adds no layers.
		int layer = TMath.biasRound(((hitbox.getHeight() - listHeight) / (listHeight * 0.75)), 0.2);
		for (int s = 0; s < layer; s++) {
			FakeSlime slime = new FakeSlime(loc.getX(), loc.getY(), loc.getZ());
			ModelEngineAPI.getInteractionTicker().setModelRelay(slime.getEntityId(), uuid);
			slime.setSize(size);
			// Each slime rides the one added before it, so the mount packets are kept in
			// bottom-to-top order.
			PacketPlayOutMount mount = hitboxStack.get(hitboxStack.size() - 1).addPassenger(slime.getEntityId());
			stackOrder.add(mount);
			hitboxStack.add(slime);
		}

		int[] destroy = new int[hitboxStack.size()];
		for (int s = 0; s < destroy.length; s++) {
			destroy[s] = hitboxStack.get(s).getEntityId();
		}
		// Covers every slime in the stack and is sent unchanged by both despawn methods; it is
		// null before the first refresh.
		despawnPacket = new PacketPlayOutEntityDestroy(destroy);
	}

	@Override
	public synchronized void spawn() {
		ArrayList<Packet<?>> packets = new ArrayList<>();
		Vector loc = locationSupplier.get();
		for (FakeSlime slime : hitboxStack) {
			// Each slime is moved to the current location before its spawn packet is built, and
			// all mounts are appended after the spawns.
			slime.setLocation(loc.getX(), loc.getY(), loc.getZ());
			packets.add(slime.spawn());
			packets.add(slime.meta());
		}
		packets.addAll(stackOrder);
		NetworkUtils.send(rangeManager.getPlayerInRange(), packets);
	}

	@Override
	public synchronized void spawn(Player player) {
		ArrayList<Packet<?>> packets = new ArrayList<>();
		Vector loc = locationSupplier.get();
		for (FakeSlime slime : hitboxStack) {
			slime.setLocation(loc.getX(), loc.getY(), loc.getZ());
			packets.add(slime.spawn());
			packets.add(slime.meta());
		}
		packets.addAll(stackOrder);
		NetworkUtils.send(player, packets);
	}

	@Override
	public synchronized void despawn() {
		NetworkUtils.send(rangeManager.getPlayerInRange(), despawnPacket);
	}

	@Override
	public synchronized void despawn(Player player) {
		NetworkUtils.send(player, despawnPacket);
	}

	@Override
	public synchronized void update() {
		// Nothing to move before refresh; teleporting the bottom slime carries the mounted ones
		// with it.
		if (hitboxStack.isEmpty()) {
			return;
		}

		PacketPlayOutEntityTeleport posUpdate = hitboxStack.get(0)
				.updatePosition(locationSupplier.get());
		NetworkUtils.send(rangeManager.getPlayerInRange(), posUpdate);
	}

	@Override
	public synchronized void removeInteraction() {
		hitboxStack.forEach(slime -> ModelEngineAPI.getInteractionTicker()
				.removeModelRelay(slime.getEntityId()));
	}
}
