/*
 * Builds a vertical stack of client-side FakeSlime entities that approximates a Hitbox. Each slime
 * is registered with the interaction ticker as a relay to one UUID. refresh builds the stack, the
 * mount packets and the destroy packet, so it must run before spawn, despawn or update.
 * despawnPacket is null until then, and spawn and update have no slimes to work with. Packets go
 * either to one player or to the players in range according to the RangeManager captured at
 * refresh time. All state-changing methods are synchronized so a rebuild cannot interleave with a
 * send.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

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
     * Stays EMPTY until the first refresh replaces it with the base entity's manager.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final List<FakeSlime> hitboxStack = new ArrayList<>();
    private final List<Packet<?>> stackOrder = new ArrayList<>();
    private PacketPlayOutEntityDestroy despawnPacket;


    /**
     * Uses the base entity's own UUID, hitbox and location; sub-hitboxes pass a bone UUID and a
     * bone position instead.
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

    @Override
    public synchronized void refresh() {

        // The relays of the old slime ids are removed before the list that holds them is cleared.
        removeInteraction();
        hitboxStack.clear();
        stackOrder.clear();

        this.rangeManager = baseEntity.getRangeManager();
        Hitbox hitbox = hitboxSupplier.get();
        Vector loc = locationSupplier.get();

        // The slime count per layer comes from width / 0.5202, rounded by biasRound and kept at
        // least 1; a width of 1.0404 gives a quotient of 2.0.
        int wSize = Math.max(TMath.biasRound(hitbox.getWidth() / 0.5202d, 0.2d), 1);
            FakeSlime base = new FakeSlime(loc.getX(), loc.getY(), loc.getZ());
            ModelEngineAPI.getInteractionTicker().setModelRelay(base.getEntityId(), uuid);
            base.setSize(wSize);
            hitboxStack.add(base);


        // For wSize 2, size is 1.0404; a hitbox height of 2.6 gives (2.6 - 1.0404) / 0.7803, about
        // 1.9987, before biasRound picks the number of stacked slimes.
        double size = 0.5202d * wSize;
        int height = TMath.biasRound((hitbox.getHeight() - size) / (size * 0.75d), 0.2d);
        for (int i = 0; i < height; i++) {
            FakeSlime next = new FakeSlime(loc.getX(), loc.getY(), loc.getZ());
            ModelEngineAPI.getInteractionTicker().setModelRelay(next.getEntityId(), uuid);
            next.setSize(wSize);

            // Each new slime becomes a passenger of the current top slime, and that mount packet
            // is kept for sending after the spawns.
            stackOrder.add(hitboxStack.get(hitboxStack.size() - 1).addPassenger(next.getEntityId()));
            hitboxStack.add(next);
        }

        // One destroy packet covers every slime id in the stack and is rebuilt only by refresh.
        int[] ids = new int[hitboxStack.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = hitboxStack.get(i).getEntityId();
        }

        despawnPacket = new PacketPlayOutEntityDestroy(ids);
    }

    @Override
    public synchronized void spawn() {
        List<Packet<?>> packet = new ArrayList<>();
        Vector loc = locationSupplier.get();
        // Every slime spawns at the same point; the mount packets appended after the loop do the
        // stacking.
        for (FakeSlime stack : hitboxStack) {
            stack.setLocation(loc.getX(), loc.getY(), loc.getZ());
            packet.add(stack.spawn());
            packet.add(stack.meta());
        }
        packet.addAll(stackOrder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public synchronized void spawn(Player player) {
        List<Packet<?>> packet = new ArrayList<>();
        Vector loc = locationSupplier.get();
        for (FakeSlime stack : hitboxStack) {
            stack.setLocation(loc.getX(), loc.getY(), loc.getZ());
            packet.add(stack.spawn());
            packet.add(stack.meta());
        }
        packet.addAll(stackOrder);

        NetworkUtils.send(player, packet);
    }

    @Override
    public synchronized void despawn() {
        // Uses the destroy packet from the last refresh.
        NetworkUtils.send(rangeManager.getPlayerInRange(), despawnPacket);
    }

    @Override
    public synchronized void despawn(Player player) {
        NetworkUtils.send(player, despawnPacket);
    }

    @Override
    public synchronized void update() {
        // Only the base slime is teleported, because the others ride it.
        if (hitboxStack.isEmpty()) return;
        PacketPlayOutEntityTeleport packet = hitboxStack.get(0).updatePositionCalibrated(locationSupplier.get());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public synchronized void removeInteraction() {
        hitboxStack.forEach(s -> ModelEngineAPI.getInteractionTicker().removeModelRelay(s.getEntityId()));
    }

    @Override
    public BaseEntity<?> getBaseEntity() {
        return baseEntity;
    }
}
