/*
 * Carries passengers on a model bone by showing players in range a client-side area effect cloud,
 * an invisible armor stand riding the cloud, and the passengers riding the stand. The constructor
 * binds the bone and its range manager and builds both fake entities at the bone's position.
 * initialize() moves them to the bone's current position and unlocks update(), which then moves
 * the cloud and turns the stand to the bone's yaw. The passenger set is shared by spawning and by
 * the add, remove and clear methods, and each of those three sends a mount packet built from the
 * whole set.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class MountPointImplB implements MountPoint {
    /**
     * A concurrent set, so it can change while spawn or a mount packet iterates it without a
     * ConcurrentModificationException; adding an entity already present still leaves a single
     * entry.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private boolean isInitialized = false;

    public MountPointImplB(ModelBone bone) {
        // Runs first so the range manager comes from the bone's modeled entity and replaces EMPTY;
        // a null bone fails here before any fake entity is built.
        this.setBone(bone);

        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Rebinding changes which players later packets reach, but the fake entities are not moved
        // here.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Reads the bone position again, since it may differ from the one used in the constructor;
        // until this runs, update() sends nothing.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // Every packet is built before any is sent. The cloud spawn goes alone through the
        // protocol-dependent path, then the rest follow, so both mount packets arrive after both
        // entities they link have been spawned.
        PacketPlayOutSpawnEntity spawn = cloud.spawn();
        PacketPlayOutEntityMetadata metadata = cloud.meta();
        PacketPlayOutSpawnEntity stand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(true);
        PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());
        // Built and sent even when the passenger set is empty.
        PacketPlayOutMount standMount = armorStand.addPassengers(passengers);

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                spawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(),
                metadata, stand, standMeta, cloudMount, standMount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawn = cloud.spawn();
        PacketPlayOutEntityMetadata metadata = cloud.meta();
        PacketPlayOutSpawnEntity stand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(true);
        PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount standMount = armorStand.addPassengers(passengers);

        NetworkUtils.sendProtocolDependant(player, spawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, metadata, stand, standMeta, cloudMount, standMount);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Returns without sending anything until initialize() has run.
        if (!isInitialized)
            return;

        Vector position = bone.getPosition();
        // Resets the stand's stored location vector to the bone position with zero() then add(),
        // but sends no position packet for the stand, which rides the cloud; only its yaw goes out
        // below.
        armorStand.getLocation().zero().add(position);
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(position);
        PacketPlayOutEntity.PacketPlayOutEntityLook standYaw = armorStand.updateYaw(bone.getYaw(), false);

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudPosition, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), standYaw);
    }

    @Override
    public void addPassengers(Entity... passenger) {
        // The mount is resent with the full set, so earlier passengers stay listed alongside the
        // new ones.
        passengers.addAll(Arrays.asList(passenger));
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void removePassengers(Entity... passenger) {
        // Entities not in the set are ignored; the mount is rebuilt from what remains, so removing
        // the last passenger sends one built from an empty set.
        Arrays.asList(passenger).forEach(passengers::remove);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns a snapshot copy: callers cannot change the live set, and later changes do not
        // show in it.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
