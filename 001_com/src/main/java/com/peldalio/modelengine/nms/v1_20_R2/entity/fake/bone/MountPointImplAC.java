/*
 * Lets entities ride a model bone by seating them on an invisible packet-only armor stand placed
 * at the bone. Passengers are kept in a concurrent set. Every add, remove or clear sends a mount
 * packet built from the whole current set, so the full list goes out each time. Spawning sends the
 * stand, its metadata and a mount for the stored passengers. After initialize, each update sends
 * one position packet using the bone's yaw and position, chosen by isC between a calibrated and a
 * plain update.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class MountPointImplAC implements MountPoint {

    /**
     * A concurrent set, so an entity added twice is stored once, and the set can be changed while
     * another thread reads it.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;

    private boolean isInitialized = false;

    /**
     * Fixed at construction; true selects updatePositionCalibrated in update.
     */
    private final boolean isC;

    public MountPointImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);
        this.isC = isC;
        // Starts at the bone's position at construction, and initialize moves it to the bone's
        // position at that later time.
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawn = this.armorStand.spawn(this.bone.getYaw());
        PacketPlayOutEntityMetadata meta = this.armorStand.updateMeta(true);
        // The mount packet lists every stored passenger, so passengers added before spawn are
        // included in the spawn batch.
        PacketPlayOutMount mount = this.armorStand.addPassengers(this.passengers);

        NetworkUtils.send(this.rangeManager.getPlayerInRange(), spawn, meta, mount);
    }

    @Override
    public void spawn(Player player) {
        // Same as spawn(), sent to a single player.
        PacketPlayOutSpawnEntity spawn = this.armorStand.spawn(this.bone.getYaw());
        PacketPlayOutEntityMetadata meta = this.armorStand.updateMeta(true);
        PacketPlayOutMount mount = this.armorStand.addPassengers(this.passengers);

        NetworkUtils.send(player, spawn, meta, mount);
    }

    @Override
    public void despawn() {
        // Only the armor stand is destroyed, and the passenger entities themselves are not
        // touched.
        PacketPlayOutEntityDestroy despawn = new PacketPlayOutEntityDestroy(this.armorStand.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), despawn);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy despawn = new PacketPlayOutEntityDestroy(this.armorStand.getEntityId());
        NetworkUtils.send(player, despawn);
    }

    @Override
    public void update() {
        // No position packet is sent before initialize.
        if (!this.isInitialized)
            return;

        // Both branches use the bone's yaw and position, and only the method called differs.
        Packet update = this.isC ? this.armorStand.updatePositionCalibrated(this.bone.getYaw(), this.bone.getPosition())
                : this.armorStand.updatePosition(this.bone.getYaw(), this.bone.getPosition());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), update);
    }

    @Override
    public void addPassengers(Entity... entity) {
        // Adds to the set and then sends the full set. An entity that is already present is not
        // added twice.
        this.passengers.addAll(Arrays.asList(entity));
        PacketPlayOutMount mount = this.armorStand.addPassengers(this.passengers);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void removePassengers(Entity... entity) {
        Arrays.asList(entity).forEach(this.passengers::remove);
        // The stand's addPassengers is given the remaining set, so the mount packet lists only the
        // passengers left. Removing an entity that was never added still sends a packet.
        PacketPlayOutMount mount = this.armorStand.addPassengers(this.passengers);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void clearPassengers() {
        this.passengers.clear();
        // The mount packet is built from the now empty set.
        PacketPlayOutMount mount = this.armorStand.addPassengers(this.passengers);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns an immutable snapshot, so later changes to the set do not show in it and callers
        // cannot change it.
        return ImmutableSet.copyOf(this.passengers);
    }

    public FakeArmorStand getArmorStand() {
        return this.armorStand;
    }
}
