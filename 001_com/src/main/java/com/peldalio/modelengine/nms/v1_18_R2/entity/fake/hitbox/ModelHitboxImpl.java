/*
 * Gives clients an approximation of a hitbox as a column of FakeSlime packet entities. refresh
 * sizes a parent slime from the hitbox width and stacks children on it to cover the height,
 * registering each slime id with the interaction ticker under uuid. refresh must run before spawn
 * or despawn, because it builds the stack, the mount packets and the destroy packet and fetches
 * the range manager. Every public method is synchronized on the instance, so a refresh cannot
 * interleave with sending.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

@RequiredArgsConstructor
public class ModelHitboxImpl implements ModelHitbox {
    @Getter private final BaseEntity<?> baseEntity;
    private final UUID uuid;
    private final Supplier<Hitbox> hitboxSupplier;
    private final Supplier<Vector> locationSupplier;
    /**
     * Holds RangeManager.EMPTY until the first refresh replaces it with the base entity's manager.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final List<FakeSlime> hitboxStack = new ArrayList<>();
    private final List<Packet<?>> stackOrder = new ArrayList<>();
    private PacketPlayOutEntityDestroy despawnPacket;

    /**
     * Uses the base entity's own UUID, hitbox and current location.
     */
    public ModelHitboxImpl(BaseEntity<?> baseEntity) {
        this(baseEntity, baseEntity.getUniqueId(), baseEntity::getHitbox, () -> baseEntity.getLocation().toVector());
    }

    @Override
    public synchronized void refresh() {
        // Relays for the previous slimes are removed before the lists are cleared, because their
        // ids are gone afterwards.
        removeInteraction();
        hitboxStack.clear();
        stackOrder.clear();
        rangeManager = baseEntity.getRangeManager();

        Hitbox hitbox = hitboxSupplier.get();
        Vector vector = locationSupplier.get();

        // Slime size is the width in units of 0.5202 and is never below 1. A width of 1.0 gives
        // about 1.92 before TMath.biasRound with bias 0.2.
        int size = Math.max(TMath.biasRound(hitbox.getWidth() / 0.5202, 0.2), 1);

        FakeSlime parent = new FakeSlime(vector.getX(), vector.getY(), vector.getZ());
        ModelEngineAPI.getInteractionTicker().setModelRelay(parent.getEntityId(), uuid);
        parent.setSize(size);
        hitboxStack.add(parent);

        double sizedHeight = 0.5202 * size;
        // Counts the children needed beyond the parent, each adding 0.75 of a slime's height. Size
        // 2 and height 3.0 give (3.0 - 1.0404) / 0.7803 ≈ 2.51 before rounding. A count of zero or
        // less leaves only the parent.
        int amount = TMath.biasRound((hitbox.getHeight() - sizedHeight) / (sizedHeight * 0.75), 0.2);
        for (int i = 0; i < amount; i++) {
            FakeSlime child = new FakeSlime(vector.getX(), vector.getY(), vector.getZ());
            ModelEngineAPI.getInteractionTicker().setModelRelay(child.getEntityId(), uuid);
            child.setSize(size);
            // Each child rides the slime added just before it, forming a chain, and the mount
            // packets are kept in that order.
            stackOrder.add(hitboxStack.get(hitboxStack.size() - 1).addPassenger(child.getEntityId()));
            hitboxStack.add(child);
        }

        int[] ids = new int[hitboxStack.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = hitboxStack.get(i).getEntityId();
        }

        // Rebuilt on each refresh with every slime id. It is null before the first refresh.
        despawnPacket = new PacketPlayOutEntityDestroy(ids);
    }

    @Override
    public synchronized void spawn() {
        List<Packet<?>> packets = new ArrayList<>();

        Vector vector = locationSupplier.get();
        for (FakeSlime slime : hitboxStack) {
            // Every slime is placed at the same current location before its spawn packet is built.
            slime.setLocation(vector.getX(), vector.getY(), vector.getZ());
            packets.add(slime.spawn());
            packets.add(slime.meta());
        }
        // The mount packets go after every spawn and metadata packet, so each id they name already
        // exists on the client.
        packets.addAll(stackOrder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), packets);
    }

    @Override
    public synchronized void spawn(Player p) {
        List<Packet<?>> packets = new ArrayList<>();

        Vector vector = locationSupplier.get();
        for (FakeSlime slime : hitboxStack) {
            slime.setLocation(vector.getX(), vector.getY(), vector.getZ());
            packets.add(slime.spawn());
            packets.add(slime.meta());
        }
        packets.addAll(stackOrder);

        NetworkUtils.send(p, packets);
    }

    @Override
    public synchronized void despawn() {
        NetworkUtils.send(rangeManager.getPlayerInRange(), despawnPacket);
    }

    @Override
    public synchronized void despawn(Player p) {
        NetworkUtils.send(p, despawnPacket);
    }

    @Override
    public synchronized void update() {
        // Only the parent is teleported, through updatePositionCalibrated, and the children are
        // its passengers. Does nothing before refresh.
        if (hitboxStack.isEmpty()) { return; }

        Vector vector = locationSupplier.get();
        PacketPlayOutEntityTeleport tp = hitboxStack.get(0).updatePositionCalibrated(vector);

        NetworkUtils.send(rangeManager.getPlayerInRange(), tp);
    }

    /**
     * Removes the relay of every slime in the stack but leaves the stack itself in place.
     */
    @Override
    public synchronized void removeInteraction() {
        hitboxStack.forEach(e ->
                ModelEngineAPI.getInteractionTicker().removeModelRelay(e.getEntityId()));
    }
}
