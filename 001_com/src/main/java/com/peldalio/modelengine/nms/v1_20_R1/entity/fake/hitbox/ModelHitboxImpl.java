/*
 * ModelHitboxImpl builds a vertical stack of FakeSlime entities sized from a Hitbox and sends
 * their spawn, move and destroy packets to players. refresh must run before the other methods.
 * Until it does, the stack is empty, despawnPacket is null and rangeManager is RangeManager.EMPTY.
 * Every slime id is registered with the interaction ticker under uuid, so an interaction with any
 * part maps back to one model. Only the base slime is teleported, because the others ride it
 * through the mount packets kept in stackOrder; all stack methods synchronize on the instance.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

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

    private RangeManager rangeManager = RangeManager.EMPTY;
    private final List<FakeSlime> hitboxStack = new ArrayList<>();
    private final List<Packet<?>> stackOrder = new ArrayList<>();
    private PacketPlayOutEntityDestroy despawnPacket;

    /**
     * Uses the base entity's own UUID, hitbox and location as the suppliers.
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
        // refresh() rebuilds the stack from scratch. Relays registered for earlier slimes are
        // removed first.
        removeInteraction();
        hitboxStack.clear();
        stackOrder.clear();

        rangeManager = this.baseEntity.getRangeManager();
        Hitbox hitbox = hitboxSupplier.get();
        Vector location = locationSupplier.get();

        // The width is divided by 0.5202 and rounded by TMath.biasRound with 0.2; for example, a
        // width of 1.0 gives about 1.922 before rounding. Math.max keeps at least one slime even
        // when the rounding gives 0.
        int segments = Math.max(TMath.biasRound(hitbox.getWidth() / 0.5202, 0.2), 1);
        FakeSlime base = new FakeSlime(location.getX(), location.getY(), location.getZ());
        ModelEngineAPI.getInteractionTicker().setModelRelay(base.getEntityId(), uuid);
        base.setSize(segments);
        hitboxStack.add(base);

        // With segments = 2, baseHeight is 1.0404. A height of 3.0 then leaves a finalHeight of
        // 1.9596 and a subSegment of 0.7803, so about 2.51 goes to biasRound. A height below
        // baseHeight makes the ratio negative, and the loop adds nothing when segmentCount is not
        // positive.
        double baseHeight = 0.5202 * segments;
        double finalHeight = hitbox.getHeight() - baseHeight;
        double subSegment = baseHeight*0.75;
        int segmentCount = TMath.biasRound(finalHeight / subSegment, 0.2);
        for (int i = 0; i < segmentCount; i++) {
            FakeSlime segment = new FakeSlime(location.getX(), location.getY(), location.getZ());
            ModelEngineAPI.getInteractionTicker().setModelRelay(segment.getEntityId(), uuid);
            segment.setSize(segments);

            // Each new segment is mounted on the current last element before it is appended
            // itself, which forms a chain; the mount packet returned by addPassenger is kept for
            // later spawns.
            stackOrder.add(hitboxStack.get(hitboxStack.size()-1).addPassenger(segment.getEntityId()));
            hitboxStack.add(segment);
        }

        // The destroy packet lists every id in the stack; it is built once here and reused by both
        // despawn methods.
        int[] packetSlimeDestroys = new int[hitboxStack.size()];
        for (int i = 0; i < packetSlimeDestroys.length; i++)
            packetSlimeDestroys[i] = hitboxStack.get(i).getEntityId();

        despawnPacket = new PacketPlayOutEntityDestroy(packetSlimeDestroys);
    }

    @Override
    public synchronized void spawn() {
        List<Packet<?>> packets = new ArrayList<>();

        Vector location = locationSupplier.get();
        // Every slime is placed at the same location, and the mount packets are added after all
        // the spawn and metadata packets so that each referenced entity already exists.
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

    @Override
    public synchronized void update() {
        if (hitboxStack.isEmpty())
            return;

        // Only the base slime gets a teleport, and the stacked segments follow through the mount
        // chain.
        PacketPlayOutEntityTeleport packet = hitboxStack.get(0).updatePositionCalibrated(locationSupplier.get());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public synchronized void removeInteraction() {
        // Clears only the interaction relays and leaves the stack untouched; refresh calls this
        // before it discards the old slimes.
        hitboxStack.forEach(c -> ModelEngineAPI.getInteractionTicker().removeModelRelay(c.getEntityId()));
    }

    @Override
    public BaseEntity<?> getBaseEntity() {
        return baseEntity;
    }
}
