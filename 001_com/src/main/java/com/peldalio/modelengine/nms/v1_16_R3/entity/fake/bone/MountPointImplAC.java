/*
 * Lets entities ride a bone by seating them on an invisible client-side armor stand at the bone's
 * position. The passenger set is the state the mount methods share: each add, remove or clear
 * edits it and then re-sends a mount packet built from the whole set, and spawn() sends that full
 * set after the armor stand appears. update() does nothing until initialize() has run. After that
 * it moves the armor stand with the calibrated or the plain builder, depending on isC.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class MountPointImplAC implements MountPoint {

    /**
     * A concurrent set, so it can be changed and iterated from different threads; adding an entity
     * that is already present has no effect.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;

    private boolean isInitialized = false;

    /**
     * Fixed at construction; it selects the position builder in update().
     */
    private final boolean isC;

    public MountPointImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        this.isC = isC;
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone modelBone) {
        bone = modelBone;
        rangeManager = modelBone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);
        // The mount is built from the full current passenger set and sent after the spawn and
        // metadata packets, so riders are seated on the newly spawned stand.
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), entity, metadata, mount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);

        NetworkUtils.send(player, entity, metadata, mount);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                armorStand.getEntityId());

        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // Both builders take the bone's yaw and position; the result is held as Packet<?> so
        // either one can be sent.
        Packet<?> packet = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition())
                : armorStand.updatePosition(bone.getYaw(), bone.getPosition());

        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void addPassengers(Entity... entitys) {
        // The mount packet always lists the whole set, not just the new entities. For example,
        // with A already seated, adding B sends both A and B.
        passengers.addAll(Arrays.asList(entitys));
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void removePassengers(Entity... entitys) {
        // Removal also goes through addPassengers, which builds from the remaining set; removing
        // an entity that is not there still re-sends the same set.
        Arrays.asList(entitys).forEach(passengers::remove);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // With the set empty, the mount packet lists no passengers.
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns an immutable snapshot, so callers cannot change the set and later edits do not
        // show in the returned copy.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
