/*
 * Shows an axis-aligned hitbox to clients as a vertical stack of fake slimes riding one another.
 * Each slime id is relayed to one UUID in the interaction ticker. `refresh` rebuilds the stack,
 * the mount packets and the destroy packet from the suppliers, and it must run before spawn,
 * despawn or update have anything to send. All methods are synchronized, so a rebuild cannot
 * interleave with sending. Broadcasts go to the players in range of the range manager captured at
 * the last `refresh`.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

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
     * This stays `EMPTY` until the first `refresh` fetches the base entity's range manager.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    /**
     * The base slime is at index 0 and each later slime rides the one before it. `stackOrder`
     * holds one mount packet per slime above the base.
     */
    private final List<FakeSlime> hitboxStack = new ArrayList<>();
    private final List<Packet<?>> stackOrder = new ArrayList<>();
    /**
     * This lists every slime id in the stack. It is null until `refresh` has run once.
     */
    private PacketPlayOutEntityDestroy despawnPacket;

    /**
     * This constructor uses the base entity's own UUID, its hitbox and its location as the
     * suppliers.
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
    public BaseEntity<?> getBaseEntity() {
        return baseEntity;
    }

    @Override
    public synchronized void refresh() {
        // The old slime ids are unregistered before the lists are cleared, which would otherwise
        // leave stale relays behind.
        removeInteraction();
        hitboxStack.clear();
        stackOrder.clear();
        rangeManager = baseEntity.getRangeManager();
        Hitbox hitbox = hitboxSupplier.get();
        Vector loc = locationSupplier.get();

        /*
            The hitbox is approximated by a stack of slimes riding each other.
            Every size step of a slime adds 0.5202 to its width.
         */

        // Calculate general size
        int size = Math.max(TMath.biasRound(hitbox.getWidth() / 0.5202, 0.2), 1);

        // Add the base slime
        FakeSlime baseSlime = new FakeSlime(loc.getX(), loc.getY(), loc.getZ());
        // The slime size comes from the hitbox width divided by 0.5202, bias-rounded and at least
        // 1. A width of 1.0 gives a ratio of 1.92 before rounding.
        ModelEngineAPI.getInteractionTicker().setModelRelay(baseSlime.getEntityId(), uuid);
        baseSlime.setSize(size);
        hitboxStack.add(baseSlime);

        // Calculate height
        double width = 0.5202 * size;

        // the base slime already covers one width of the height
        int layers = TMath.biasRound((hitbox.getHeight() - width) / (width * 0.75), 0.2);
        // The layer count covers the height left above the base slime in steps of 0.75 of a
        // slime's width. With height 3.0 and size 2, the width is 1.0404 and the ratio is (3.0 −
        // 1.0404) / 0.7803 ≈ 2.51 before rounding. Each new slime is mounted on the current top of
        // the stack.
        for (int i = 0; i < layers; i++) {
            FakeSlime slime = new FakeSlime(loc.getX(), loc.getY(), loc.getZ());
            ModelEngineAPI.getInteractionTicker().setModelRelay(slime.getEntityId(), uuid);
            slime.setSize(size);
            stackOrder.add(hitboxStack.get(hitboxStack.size() - 1).addPassenger(slime.getEntityId()));
            hitboxStack.add(slime);
        }

        // The destroy packet covers every slime, the base included.
        int[] destroyId = new int[hitboxStack.size()];
        for (int i = 0; i < destroyId.length; i ++) {
            destroyId[i] = hitboxStack.get(i).getEntityId();
        }
        despawnPacket = new PacketPlayOutEntityDestroy(destroyId);
    }

    @Override
    public synchronized void spawn() {
        List<Packet<?>> list = new ArrayList<>();
        Vector loc = locationSupplier.get();
        // Every slime is placed at the current location and spawned with its metadata. The mount
        // packets are appended after all of these.
        for (FakeSlime fake : hitboxStack) {
            fake.setLocation(loc.getX(), loc.getY(), loc.getZ());
            list.add(fake.spawn());
            list.add(fake.meta());
        }
        list.addAll(stackOrder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), list);
    }

    @Override
    public synchronized void spawn(Player player) {
        List<Packet<?>> list = new ArrayList<>();
        Vector loc = locationSupplier.get();
        for (FakeSlime fake : hitboxStack) {
            fake.setLocation(loc.getX(), loc.getY(), loc.getZ());
            list.add(fake.spawn());
            list.add(fake.meta());
        }
        list.addAll(stackOrder);

        NetworkUtils.send(player, list);
    }

    @Override
    public synchronized void despawn() {
        // This sends the destroy packet built at the last `refresh`.
        NetworkUtils.send(rangeManager.getPlayerInRange(), despawnPacket);
    }

    @Override
    public synchronized void despawn(Player player) { NetworkUtils.send(player, despawnPacket);
    }

    @Override
    public synchronized void update() {
        // Only the base slime is teleported; the slimes riding it follow on the client.
        if (hitboxStack.isEmpty())
            return;

        PacketPlayOutEntityTeleport update = hitboxStack.get(0).updatePositionCalibrated(locationSupplier.get());
        NetworkUtils.send(rangeManager.getPlayerInRange(), update);
    }

    @Override
    public synchronized void removeInteraction() {
        // This unregisters each slime's relay but keeps the stack itself. `refresh` clears the
        // stack right after calling this.
        hitboxStack.forEach(e -> ModelEngineAPI.getInteractionTicker().removeModelRelay(e.getEntityId()));
    }

}
