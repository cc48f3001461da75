/*
 * Lets entities ride a model bone by faking an invisible armor stand at the bone's position and
 * mounting the entities in passengers on it. Each passenger change updates the set and resends one
 * mount packet that names the whole current set, and spawn also sends that packet after the
 * stand's spawn and metadata. After initialize, update sends a position packet built by
 * updatePositionCalibrated or by updatePosition, depending on isC. getPassengers hands out an
 * immutable copy of the set.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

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
     * A concurrent hash set, so adding an entity twice keeps one entry, and removing an absent one
     * leaves the set unchanged but still resends the mount packet.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;
    private boolean isInitialized = false;
    private final boolean isC;

    public MountPointImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        this.isC = isC;

        armorStand = new FakeArmorStand(
                bone.getPosition().getX(),
                bone.getPosition().getY(),
                bone.getPosition().getZ());
        // Only the armor stand's visibility is set here; its location is set again by initialize.
        armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(
                bone.getPosition().getX(),
                bone.getPosition().getY(),
                bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // The mount packet is built from the full passenger set and sent last, after the spawn of
        // the stand it names.
        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                entity,
                metadata,
                mount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(
                player,
                entity,
                metadata,
                mount);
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
        // No position packet is sent before initialize.
        if (!isInitialized)
            return;

        // isC picks the calibrated or the plain position packet; both take the bone's yaw and
        // position.
        Packet packet = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                packet);
    }

    @Override
    public void addPassengers(Entity... entitys) {
        // The armor stand gets the whole set, not just the new entities, so the packet lists every
        // current passenger.
        passengers.addAll(Arrays.asList(entitys));
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void removePassengers(Entity... entitys) {
        // Removal also goes through armorStand.addPassengers, so the resent mount packet lists
        // only the entities that remain.
        Arrays.asList(entitys).forEach(passengers::remove);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void clearPassengers() {
        // After clear, the mount packet is built from an empty set.
        passengers.clear();
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // A snapshot: later passenger changes don't show in it, and it can't be modified.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
