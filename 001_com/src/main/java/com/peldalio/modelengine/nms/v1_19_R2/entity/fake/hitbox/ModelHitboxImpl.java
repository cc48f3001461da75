/*
 * Builds a column of FakeSlime packet entities sized to a Hitbox and sends it to players. refresh
 * works out the slime size and count, registers each slime id to relay interactions to uuid, and
 * prepares the mount and destroy packets. spawn, despawn and update only send or move what refresh
 * prepared, so refresh must run first, and update teleports only the root. Every method that uses
 * the stack or the destroy packet is synchronized on the instance.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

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
    /**
     * Both suppliers are read on each refresh and spawn, and the location supplier on each update,
     * so a moved or resized source shows up at those calls.
     */
    private final Supplier<Hitbox> hitboxSupplier;
    private final Supplier<Vector> locationSupplier;

    /**
     * Stays EMPTY until the first refresh copies the base entity's range manager.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    /**
     * Index 0 is the root; each later slime is mounted on the one before it.
     */
    private final List<FakeSlime> hitboxStack = new ArrayList<>();
    /**
     * One mount packet per non-root slime, in stacking order.
     */
    private final List<Packet<?>> stackOrder = new ArrayList<>();
    private PacketPlayOutEntityDestroy despawnPacket;

    /**
     * Relays to the base entity's own UUID and follows its hitbox and location.
     */
    public ModelHitboxImpl(BaseEntity<?> baseEntity) {
        this(baseEntity, baseEntity.getUniqueId(), baseEntity::getHitbox, () -> baseEntity.getLocation().toVector());
    }

    @Override
    public synchronized void refresh() {
        // Old ids are unregistered while the stack still holds them; once the lists are cleared,
        // those ids could no longer be reached.
        removeInteraction();
        hitboxStack.clear();
        stackOrder.clear();
        rangeManager = baseEntity.getRangeManager();

        Hitbox hitbox = hitboxSupplier.get();
        Vector loc = locationSupplier.get();

        // Slime width per size unit
        int size = Math.max(TMath.biasRound(hitbox.getWidth() / 0.5202, 0.2), 1);

        // The size computed above is at least 1; for example, width 1.3 gives 1.3 / 0.5202 ≈ 2.5
        // before biasRound.
        FakeSlime root = new FakeSlime(loc.getX(), loc.getY(), loc.getZ());
        ModelEngineAPI.getInteractionTicker().setModelRelay(root.getEntityId(), uuid);
        root.setSize(size);
        hitboxStack.add(root);

        // Extra slimes fill the height left over after the root, each counted as 0.75 of a slime
        // height. For size 2 the slime height is 1.0404, so height 2.6 gives (2.6 − 1.0404) /
        // 0.7803 ≈ 2.0. A zero or negative count leaves only the root.
        double guessSlimeHeight = 0.5202 * size;
        int stackCount = TMath.biasRound((hitbox.getHeight() - guessSlimeHeight) / (guessSlimeHeight * 0.75), 0.2);

        for (int i = 0; i < stackCount; i++) {
            FakeSlime slime = new FakeSlime(loc.getX(), loc.getY(), loc.getZ());
            ModelEngineAPI.getInteractionTicker().setModelRelay(slime.getEntityId(), uuid);
            slime.setSize(size);

            // Each new slime is mounted on the current top before it is appended, so the chain
            // runs root, first, second and onward.
            stackOrder.add(hitboxStack.get(hitboxStack.size() - 1).addPassenger(slime.getEntityId()));
            hitboxStack.add(slime);
        }

        // The destroy packet lists every slime id, root included, and is rebuilt on each refresh.
        int[] ids = new int[hitboxStack.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = hitboxStack.get(i).getEntityId();

        despawnPacket =  new PacketPlayOutEntityDestroy(ids);
    }

    /**
     * Every slime is moved to the current location before its spawn and metadata packets are
     * added, and the mount packets follow after all spawns.
     */
    @Override
    public synchronized void spawn() {
        List<Packet<?>> list = new ArrayList<>();
        Vector loc = locationSupplier.get();
        for (FakeSlime slime : hitboxStack) {
            slime.setLocation(loc.getX(), loc.getY(), loc.getZ());
            list.add(slime.spawn());
            list.add(slime.meta());
        }
        list.addAll(stackOrder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), list);
    }

    @Override
    public synchronized void spawn(Player player) {
        List<Packet<?>> list = new ArrayList<>();
        Vector loc = locationSupplier.get();
        for (FakeSlime slime : hitboxStack) {
            slime.setLocation(loc.getX(), loc.getY(), loc.getZ());
            list.add(slime.spawn());
            list.add(slime.meta());
        }
        list.addAll(stackOrder);

        NetworkUtils.send(player, list);
    }

    @Override
    public synchronized void despawn() {
        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) despawnPacket);
    }

    @Override
    public synchronized void despawn(Player player) {
        NetworkUtils.send(player, (Packet) despawnPacket);
    }

    /**
     * Teleports only the root and does nothing before the first refresh.
     */
    @Override
    public synchronized void update() {
        if (hitboxStack.isEmpty())
            return;

        PacketPlayOutEntityTeleport packet = hitboxStack.get(0).updatePositionCalibrated(locationSupplier.get());
        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) packet);
    }

    /**
     * Unregisters every slime id in the current stack from the interaction ticker.
     */
    @Override
    public synchronized void removeInteraction() {
        hitboxStack.forEach(slime -> ModelEngineAPI.getInteractionTicker().removeModelRelay(slime.getEntityId()));
    }

    public ModelHitboxImpl(BaseEntity<?> baseEntity, UUID uuid, Supplier<Hitbox> hitboxSupplier,
            Supplier<Vector> locationSupplier) {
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
