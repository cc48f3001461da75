/*
 * Provides a seat on a bone by faking an invisible armor stand and mounting entities on it as
 * passengers. The passenger set is kept here, and every change builds a mount packet from the
 * whole set and broadcasts it to players in range. This lets spawn replay the current riders to
 * new viewers. Once initialize has run, update teleports the stand with the bone's yaw and
 * position, choosing the calibrated variant when isC is set.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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
     * A concurrent set, so it can be changed and copied without outside locking. Duplicates
     * collapse: adding the same entity twice keeps one entry.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;

    private boolean isInitialized = false;
    /**
     * Fixed at construction, and it selects either updatePositionCalibrated or updatePosition in
     * update.
     */
    private final boolean isC;

    public MountPointImplAC(ModelBone bone, boolean isC) {
        setBone(bone);

        this.isC = isC;

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);
        // The mount packet includes every passenger added before this spawn, so a player who sees
        // the stand appear also sees its riders.
        PacketPlayOutMount mount = armorStand.addPassengers(this.passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawn, meta, mount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = armorStand.addPassengers(this.passengers);

        NetworkUtils.send(player, spawn, meta, mount);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.getEntityId());

        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Skipped until initialize has placed the stand at the bone.
        if (!isInitialized)
            return;

        // Both branches send the bone's current yaw and position; isC picks the calibrated
        // variant.
        Packet<?> packet = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition())
                : armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void addPassengers(Entity... entities) {
        // The broadcast mount packet lists every current passenger, not just the new ones. For
        // example, with A mounted, addPassengers(B) sends a packet for {A, B}.
        passengers.addAll(Arrays.asList(entities));
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void removePassengers(Entity... entities) {
        // Removal is sent as a mount packet for the remaining set. Removing an entity that is not
        // in the set still broadcasts the unchanged set.
        Arrays.asList(entities).forEach(passengers::remove);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void clearPassengers() {
        // After clearing, the mount packet is built from the empty set.
        passengers.clear();
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns a snapshot. Trying to modify it throws, and it does not reflect later changes to
        // the passengers.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
