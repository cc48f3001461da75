/*
 * Builds a column of fake slimes, each mounted on the one below, that approximates a Hitbox's
 * width and height. Each slime id is registered with the interaction ticker as a relay to the
 * given UUID. refresh must run before spawning, despawning or updating. It rebuilds the stack, the
 * mount packets and the destroy packet, and captures the base entity's range manager. Spawn and
 * update send packets to the players that range manager reports, or to one given player. The
 * methods that touch the stack are synchronized on the instance.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class ModelHitboxImpl implements ModelHitbox {

    private final BaseEntity<?> baseEntity;
    private final UUID uuid;
    private final Supplier<Hitbox> hitboxSupplier;
    private final Supplier<Vector> locationSupplier;

    /**
     * Stays EMPTY until the first refresh.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    /**
     * The base slime is at index 0, and each later slime rides the one before it. stackOrder holds
     * the mount packet for each link.
     */
    private final List<FakeSlime> hitboxStack = new ArrayList<>();
    private final List<Packet<?>> stackOrder = new ArrayList<>();

    private PacketPlayOutEntityDestroy despawnPacket;

    public ModelHitboxImpl(BaseEntity<?> baseEntity) {
        // Uses the base entity's own UUID, hitbox and location.
        this(baseEntity, baseEntity.getUniqueId(), baseEntity::getHitbox, () -> baseEntity.getLocation().toVector());
    }

    public ModelHitboxImpl(BaseEntity<?> baseEntity, UUID uuid, Supplier<Hitbox> hitboxSupplier, Supplier<Vector> locationSupplier) {
        this.baseEntity = baseEntity;
        this.uuid = uuid;
        this.hitboxSupplier = hitboxSupplier;
        this.locationSupplier = locationSupplier;
    }

    @Override
    public synchronized void refresh() {
        // Old relay ids are unregistered before the lists are cleared, because afterwards their
        // ids are no longer reachable.
        removeInteraction();
        hitboxStack.clear();
        stackOrder.clear();
        rangeManager = baseEntity.getRangeManager();

        Hitbox hitbox = hitboxSupplier.get();
        Vector location = locationSupplier.get();
        // The width is divided by 0.5202 and bias-rounded, with a floor of 1. For example, width
        // 1.0 gives about 1.92 before rounding.
        int size = Math.max(TMath.biasRound(hitbox.getWidth() / 0.5202, 0.2), 1);
        FakeSlime base = new FakeSlime(location.getX(), location.getY(), location.getZ());
        ModelEngineAPI.getInteractionTicker().setModelRelay(base.getEntityId(), uuid);
        base.setSize(size);
        hitboxStack.add(base);

        // Stack further slimes on top of the base until the hitbox height is filled
        double sizedWidth = 0.5202 * size;
        double slimeHeight = sizedWidth * 0.75;
        int count = TMath.biasRound((hitbox.getHeight() - sizedWidth) / slimeHeight, 0.2);
        for (int i = 0; i < count; i++) {
            FakeSlime stack = new FakeSlime(location.getX(), location.getY(), location.getZ());
            ModelEngineAPI.getInteractionTicker().setModelRelay(stack.getEntityId(), uuid);
            stack.setSize(size);
            // The new slime is mounted on the current top of the stack before it is added, so the
            // mount packets follow the stack from bottom to top.
            this.stackOrder.add(hitboxStack.get(hitboxStack.size() - 1).addPassenger(stack.getEntityId()));
            hitboxStack.add(stack);
        }

        // One destroy packet covers every slime in the stack.
        int[] ids = new int[hitboxStack.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = hitboxStack.get(i).getEntityId();
        despawnPacket = new PacketPlayOutEntityDestroy(ids);
    }

    @Override
    public synchronized void spawn() {
        ArrayList<Packet<?>> packets = new ArrayList<>();
        Vector location = locationSupplier.get();
        // Every slime is placed at the same point. Spawn and metadata packets go per slime, and
        // the mount packets go last, after all ids exist on the client.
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
        ArrayList<Packet<?>> packets = new ArrayList<>();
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
        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) despawnPacket);
    }

    @Override
    public synchronized void despawn(Player player) {
        NetworkUtils.send(player, (Packet) despawnPacket);
    }

    @Override
    public synchronized void update() {
        // Only the base is teleported, and the stacked slimes follow as passengers.
        if (hitboxStack.isEmpty())
            return;

        FakeSlime base = hitboxStack.get(0);
        PacketPlayOutEntityTeleport packet = base.updatePositionCalibrated(locationSupplier.get());
        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) packet);
    }

    @Override
    public synchronized void removeInteraction() {
        // Only unregisters the relays. The list itself is cleared by refresh.
        hitboxStack.forEach(fakeSlime -> ModelEngineAPI.getInteractionTicker().removeModelRelay(fakeSlime.getEntityId()));
    }

    @Override
    public BaseEntity<?> getBaseEntity() {
        return baseEntity;
    }
}
