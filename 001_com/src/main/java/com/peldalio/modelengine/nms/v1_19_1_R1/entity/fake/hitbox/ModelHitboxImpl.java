/*
 * Builds a column of FakeSlime packet entities sized to a hitbox and keeps it in step with a
 * supplied location for players in range. refresh must run first. It sizes the slimes from the
 * hitbox, mounts each one on the slime below, registers every slime id as a relay to uuid in the
 * interaction ticker, and prepares the destroy packet. spawn, despawn and update then reuse that
 * state, and every method that touches it is synchronized on this instance.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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
     * Starts as RangeManager.EMPTY and is replaced from the base entity on each refresh.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final List<FakeSlime> hitboxStack = new ArrayList<>();
    /**
     * Mount packets in stacking order, one for each slime above the bottom one.
     */
    private final List<Packet<?>> stackOrder = new ArrayList<>();
    private PacketPlayOutEntityDestroy despawnPacket;

    public ModelHitboxImpl(BaseEntity<?> baseEntity) {
        this(baseEntity, baseEntity.getUniqueId(),
                baseEntity::getHitbox,
                () -> baseEntity.getLocation().toVector());
    }

    @Override
    public synchronized void refresh() {
        // The old slime ids are unrelayed before the lists are cleared; otherwise they would stay
        // registered.
        removeInteraction();
        hitboxStack.clear();
        stackOrder.clear();
        rangeManager = baseEntity.getRangeManager();
        Hitbox hitbox = hitboxSupplier.get();
        Vector location = locationSupplier.get();

        // slimes of the same size are stacked as passengers to fill the hitbox height
        int base = Math.max(TMath.biasRound(hitbox.getWidth() / 0.5202, 0.2), 1);
        // The bottom slime takes base, which is the width divided by 0.5202, rounded by biasRound
        // and floored at 1; a width of 1.0404 gives a ratio of exactly 2.
        FakeSlime current = new FakeSlime(location.getX(),
                location.getY(),
                location.getZ());
        ModelEngineAPI.getInteractionTicker().setModelRelay(current.getEntityId(), this.uuid);
        current.setSize(base);
        hitboxStack.add(current);

        // The bottom slime covers slimeSize and each extra slime adds three quarters of it. With
        // base 2, slimeSize is 1.0404, so a hitbox 2.6010 high leaves 1.5606 / 0.7803 = 2.0 for
        // biasRound to turn into the count of extras. A result of 0 or less adds none.
        double slimeSize = 0.5202 * base;
        double totalHeight = hitbox.getHeight() - slimeSize;
        int height = TMath.biasRound(totalHeight / (slimeSize * 0.75), 0.2);

        for (int i = 0; i < height; i++) {
            FakeSlime fakeSlime = new FakeSlime(location.getX(),
                    location.getY(),
                    location.getZ());
            ModelEngineAPI.getInteractionTicker().setModelRelay(fakeSlime.getEntityId(), this.uuid);
            fakeSlime.setSize(base);
            // Each new slime is mounted on the current top of the stack, and the mount packet is
            // kept for spawn.
            stackOrder.add(hitboxStack.get(hitboxStack.size() - 1).addPassenger(fakeSlime.getEntityId()));
            hitboxStack.add(fakeSlime);
        }

        // One destroy packet covers every slime in the stack and is reused by both despawn
        // overloads.
        int[] slimes = new int[hitboxStack.size()];
        for (int i = 0; i < slimes.length; i++)
            slimes[i] = hitboxStack.get(i).getEntityId();
        despawnPacket = new PacketPlayOutEntityDestroy(slimes);
    }

    @Override
    public synchronized void spawn() {
        List<Packet<?>> packetList = new ArrayList<>();
        Vector floc = locationSupplier.get();
        for (FakeSlime fakeSlime : hitboxStack) {
            fakeSlime.setLocation(floc.getX(), floc.getY(), floc.getZ());
            packetList.add(fakeSlime.spawn());
            packetList.add(fakeSlime.meta());
        }
        // Mount packets go after all spawn and metadata packets, so each one names slimes already
        // sent.
        packetList.addAll(stackOrder);
        NetworkUtils.send(rangeManager.getPlayerInRange(), packetList);
    }

    @Override
    public synchronized void spawn(Player player) {
        List<Packet<?>> packetList = new ArrayList<>();
        // Same as spawn() but for a single player, whatever the range.
        Vector floc = locationSupplier.get();
        for (FakeSlime fakeSlime : hitboxStack) {
            fakeSlime.setLocation(floc.getX(), floc.getY(), floc.getZ());
            packetList.add(fakeSlime.spawn());
            packetList.add(fakeSlime.meta());
        }
        packetList.addAll(stackOrder);
        NetworkUtils.send(player, packetList);
    }

    @Override
    public synchronized void despawn() {
        // despawnPacket stays null until refresh has run.
        NetworkUtils.send(rangeManager.getPlayerInRange(), despawnPacket);
    }

    @Override
    public synchronized void despawn(Player player) {
        NetworkUtils.send(player, despawnPacket);
    }

    @Override
    public synchronized void update() {
        if (hitboxStack.isEmpty()) return;
        // Only the bottom slime is repositioned and the rest ride it; nothing is sent when refresh
        // has not built a stack.
        PacketPlayOutEntityTeleport packet = hitboxStack.get(0).updatePositionCalibrated(locationSupplier.get());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public synchronized void removeInteraction() {
        hitboxStack.forEach(fakeSlime -> ModelEngineAPI.getInteractionTicker().removeModelRelay(fakeSlime.getEntityId()));
    }

    /**
     * The UUID is the relay target for every slime. SubHitboxEntityImpl passes its own, while the
     * one-argument constructor uses the base entity's.
     */
    public ModelHitboxImpl(BaseEntity<?> baseEntity, UUID uuid, Supplier<Hitbox> hitboxSupplier, Supplier<Vector> locationSupplier) {
        this.baseEntity = baseEntity;
        this.uuid = uuid;
        this.hitboxSupplier = hitboxSupplier;
        this.locationSupplier = locationSupplier;
    }

    @Override
    public BaseEntity<?> getBaseEntity() {
        return baseEntity;
    }
}
