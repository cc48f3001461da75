/*
 * Approximates a hitbox with a column of packet-only FakeSlime entities. refresh derives the slime
 * size from the hitbox width and the number of stacked slimes from its height, chains each slime
 * as a passenger of the previous one and caches the mount packets and one destroy packet. Each
 * slime's id is registered with the interaction ticker as relaying to uuid. spawn sends spawn and
 * metadata packets followed by the mounts, update teleports only the base slime, and despawn
 * reuses the cached destroy packet. refresh must run before despawn, since despawnPacket is only
 * set there, and all public methods synchronize on the instance.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.Getter;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class ModelHitboxImpl implements ModelHitbox {

    @Getter
    private final BaseEntity<?> baseEntity;
    private final UUID uuid;
    private final Supplier<Hitbox> hitboxSupplier;
    private final Supplier<Vector> locationSupplier;
    /**
     * Starts as RangeManager.EMPTY and is replaced by the base entity's range manager on each
     * refresh.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    /**
     * Index 0 is the base slime; each later slime rides the one before it.
     */
    private final List<FakeSlime> hitboxStack = new ArrayList<>();
    /**
     * Mount packets in build order, appended after all spawn packets when sending.
     */
    private final List<Packet<?>> stackOrder = new ArrayList<>();
    private PacketPlayOutEntityDestroy despawnPacket;

    /**
     * Uses the base entity's own UUID, hitbox and location as the relay target and suppliers.
     */
    public ModelHitboxImpl(BaseEntity<?> baseEntity) {
        this(baseEntity, baseEntity.getUniqueId(), baseEntity::getHitbox, () -> baseEntity.getLocation().toVector());
    }

    public ModelHitboxImpl(BaseEntity<?> baseEntity, UUID uuid, Supplier<Hitbox> hitboxSupplier, Supplier<Vector> locationSupplier) {
        this.baseEntity = baseEntity;
        this.uuid = uuid;
        this.hitboxSupplier = hitboxSupplier;
        this.locationSupplier = locationSupplier;
    }

    /**
     * The slime size is the rounded width over 0.5202, never below 1. With size 2, sizedWidth is
     * 1.0404 and slimeHeight is 0.7803, so a height of 2.6 gives about 1.999 before biasRound. A
     * count of zero or less adds no stacked slimes.
     */
    @Override
    public synchronized void refresh() {
        // Relays for the previous slime ids are removed before the list is cleared, while those
        // ids are still reachable.
        removeInteraction();
        hitboxStack.clear();
        stackOrder.clear();

        rangeManager = baseEntity.getRangeManager();
        Hitbox hitbox = hitboxSupplier.get();
        Vector location = locationSupplier.get();

        int size = Math.max(TMath.biasRound(hitbox.getWidth() / 0.5202, 0.2), 1);
        FakeSlime base = new FakeSlime(location.getX(), location.getY(), location.getZ());
        ModelEngineAPI.getInteractionTicker().setModelRelay(base.getEntityId(), this.uuid);
        base.setSize(size);
        hitboxStack.add(base);

        double sizedWidth = 0.5202 * size;
        double slimeHeight = sizedWidth * 0.75;
        int count = TMath.biasRound((hitbox.getHeight() - sizedWidth) / slimeHeight, 0.2);
        for (int i = 0; i < count; i++) {
            FakeSlime stack = new FakeSlime(location.getX(), location.getY(), location.getZ());
            ModelEngineAPI.getInteractionTicker().setModelRelay(stack.getEntityId(), this.uuid);
            stack.setSize(size);
            // The current top slime takes the new one as its passenger, and the resulting mount
            // packet is kept for spawn.
            stackOrder.add(hitboxStack.get(hitboxStack.size() - 1).addPassenger(stack.getEntityId()));
            hitboxStack.add(stack);
        }

        // Covers every slime of this build, so a despawn removes the whole column.
        int[] ids = new int[hitboxStack.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = hitboxStack.get(i).getEntityId();
        }
        despawnPacket = new PacketPlayOutEntityDestroy(ids);
    }

    /**
     * Every slime is placed at the same supplied location; the vertical stacking comes from the
     * mount packets sent afterwards.
     */
    @Override
    public synchronized void spawn() {
        List<Packet<?>> packets = new ArrayList<>();
        Vector location = locationSupplier.get();

        for (FakeSlime slime : hitboxStack) {
            slime.setLocation(location.getX(), location.getY(), location.getZ());
            packets.add(slime.spawn());
            packets.add(slime.meta());
        }

        packets.addAll(stackOrder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), packets);
    }

    @Override
    public synchronized void spawn(Player player) {
        List<Packet<?>> packets = new ArrayList<>();
        Vector location = locationSupplier.get();

        for (FakeSlime slime : hitboxStack) {
            slime.setLocation(location.getX(), location.getY(), location.getZ());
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

    /**
     * Only the base slime is teleported, and the riders follow through their mounts. Before the
     * first refresh the stack is empty and nothing is sent.
     */
    @Override
    public synchronized void update() {
        if (hitboxStack.isEmpty())
            return;

        FakeSlime base = hitboxStack.get(0);
        PacketPlayOutEntityTeleport packet = base.updatePositionCalibrated(locationSupplier.get());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    /**
     * Drops the relay for each current slime id but keeps the stack itself.
     */
    @Override
    public synchronized void removeInteraction() {
        hitboxStack.forEach(fakeSlime -> ModelEngineAPI.getInteractionTicker().removeModelRelay(fakeSlime.getEntityId()));
    }
}
