/*
 * Stands in for a Hitbox with a vertical stack of FakeSlime entities that exist only on the
 * client. The size and number of slimes come from the hitbox and position suppliers. refresh
 * builds the stack, the mount packets that chain each slime onto the one below, and one destroy
 * packet. It must run before despawn, since the destroy packet is null until then. Spawning sends
 * spawn and metadata packets for every slime and then the mount packets, while update only
 * teleports the bottom slime. Every slime id is relayed to the model's UUID in the interaction
 * ticker, and all state changes are synchronized on the instance.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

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
     * Stays EMPTY until refresh copies the base entity's range manager, so broadcasts before that
     * go to the players EMPTY returns.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final List<FakeSlime> hitboxStack = new ArrayList<>();
    /**
     * Holds the mount packet for each slime after the first, in stacking order.
     */
    private final List<Packet<?>> stackOrder = new ArrayList<>();
    private PacketPlayOutEntityDestroy despawnPacket;

    public ModelHitboxImpl(BaseEntity<?> baseEntity) {
        // Uses the base entity's own UUID, hitbox and location as the suppliers.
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
        // Old slime ids are removed from the interaction ticker before the lists are cleared,
        // while they are still known.
        this.removeInteraction();
        this.hitboxStack.clear();
        this.stackOrder.clear();
        this.rangeManager = this.baseEntity.getRangeManager();
        var hitbox = this.hitboxSupplier.get();
        var loc = this.locationSupplier.get();
        // The width divided by 0.5202, rounded by biasRound, gives the slime size, and it is never
        // less than 1.
        var size = Math.max(TMath.biasRound(hitbox.getWidth() / 0.5202, 0.2), 1);
        var head = new FakeSlime(loc.getX(), loc.getY(), loc.getZ());
        ModelEngineAPI.getInteractionTicker().setModelRelay(head.getEntityId(), this.uuid);
        head.setSize(size);
        this.hitboxStack.add(head);
        var hitboxHeight = 0.5202 * size;
        // For size 1 and height 1.3004 this is (1.3004 - 0.5202) / 0.39015, which is 2, so about
        // two slimes sit above the first; a height below one slime makes the value negative and
        // none are added.
        var equivalentCount = (hitbox.getHeight() - hitboxHeight) / (hitboxHeight * 0.75);
        var count = TMath.biasRound(equivalentCount, 0.2);
        for (var i = 0; i < count; i++) {
            var slime = new FakeSlime(loc.getX(), loc.getY(), loc.getZ());
            ModelEngineAPI.getInteractionTicker().setModelRelay(slime.getEntityId(), this.uuid);
            slime.setSize(size);
            // Each new slime is mounted on the current top of the stack, and the mount packet is
            // kept for spawning.
            this.stackOrder.add(this.hitboxStack.get(this.hitboxStack.size() - 1).addPassenger(slime.getEntityId()));
            this.hitboxStack.add(slime);
        }
        // One destroy packet covering every slime in the stack is built here and reused by both
        // despawn methods.
        var ids = new int[this.hitboxStack.size()];
        for (var i = 0; i < ids.length; i++)
            ids[i] = this.hitboxStack.get(i).getEntityId();
        this.despawnPacket = new PacketPlayOutEntityDestroy(ids);
    }

    @Override
    public synchronized void spawn() {
        var pl = new ArrayList<Packet<?>>();
        var loc = this.locationSupplier.get();
        // Every slime is first placed at the current location and spawned; the mount packets are
        // added after all of them so that each rider and vehicle already exists.
        for (var e : this.hitboxStack) {
            e.setLocation(loc.getX(), loc.getY(), loc.getZ());
            pl.add(e.spawn());
            pl.add(e.meta());
        }
        pl.addAll(this.stackOrder);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), pl);
    }

    @Override
    public synchronized void spawn(Player player) {
        var pl = new ArrayList<Packet<?>>();
        var loc = this.locationSupplier.get();
        for (var e : this.hitboxStack) {
            e.setLocation(loc.getX(), loc.getY(), loc.getZ());
            pl.add(e.spawn());
            pl.add(e.meta());
        }
        pl.addAll(this.stackOrder);
        NetworkUtils.send(player, pl);
    }

    @Override
    public synchronized void despawn() {
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), this.despawnPacket);
    }

    @Override
    public synchronized void despawn(Player player) {
        NetworkUtils.send(player, this.despawnPacket);
    }

    @Override
    public synchronized void update() {
        // Returns early on an empty stack, which is the state before refresh; otherwise only the
        // bottom slime is teleported.
        if (this.hitboxStack.isEmpty())
            return;
        var tp = this.hitboxStack.get(0).updatePositionCalibrated(this.locationSupplier.get());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), tp);
    }

    @Override
    public synchronized void removeInteraction() {
        this.hitboxStack.forEach(e -> ModelEngineAPI.getInteractionTicker().removeModelRelay(e.getEntityId()));
    }

    @Override
    public BaseEntity<?> getBaseEntity() {
        return this.baseEntity;
    }
}
