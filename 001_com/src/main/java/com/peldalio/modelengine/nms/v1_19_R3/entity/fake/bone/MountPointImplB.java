/*
 * Shows a model bone as a seat for other entities, using two fake entities that exist only as
 * packets sent to players: an area effect cloud carries an invisible armor stand, and the armor
 * stand carries the passengers. The constructor and setBone fix the bone and its range manager.
 * initialize() moves both entities to the bone and enables update(). spawn() sends the spawn,
 * metadata and mount chain, and update() moves the pair each time it is called. The shared
 * passengers set is the single source for every mount packet, so each passenger change resends the
 * whole list.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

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
     * Concurrent set; every mutation below resends the entire set as the armor stand's passenger
     * list, and getPassengers hands out a snapshot copy.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    /**
     * Stays EMPTY until setBone replaces it with the range manager of the bone's modeled entity;
     * every broadcast in this class goes to that manager's players in range.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    /**
     * Set only by initialize(); until then update() returns without sending anything.
     */
    private boolean isInitialized = false;

    /**
     * setBone runs first so rangeManager is ready, and the armor stand is made invisible before
     * any of its metadata packets are built.
     */
    public MountPointImplB(ModelBone bone) {
        setBone(bone);
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Re-reads the bone position, since the bone may have moved since construction.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        // The armor stand spawns with the bone's current yaw, so it faces the same way as the bone
        // from the first packet.
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);

        // Two mount links form the chain cloud → armor stand → passengers; both mount packets are
        // sent last, after the entities they name have been spawned.
        PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount armorStandMount = armorStand.addPassengers(passengers);

        // Only the cloud spawn goes through the protocol-dependent path with the spawn ride
        // offset; the rest of the sequence is sent unchanged.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, cloudMount, armorStandMount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);

        PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount armorStandMount = armorStand.addPassengers(passengers);

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStandSpawn, armorStandMeta, cloudMount, armorStandMount);
    }

    @Override
    public void despawn() {
        // A single destroy packet removes both the cloud and the armor stand.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] { cloud.getEntityId(), armorStand.getEntityId() });
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] { cloud.getEntityId(), armorStand.getEntityId() });
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        Vector position = bone.getPosition();

        // keep the armor stand's stored location in sync with the bone.
        armorStand.getLocation().zero().add(position);

        // Only the cloud is teleported; the armor stand is mounted on it and gets just a yaw
        // change.
        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(position);
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(bone.getYaw(), false);

        // Position updates use the update ride offset, unlike the spawn offset used when spawning.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), look);
    }

    @Override
    public void addPassengers(Entity... entitys) {
        // The set ignores duplicates, so adding an entity that is already seated changes nothing
        // but still resends the list.
        passengers.addAll(Arrays.asList(entitys));
        // The mount packet carries the complete list. For example, with {A, B} seated, removing A
        // sends a packet naming only B.
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void removePassengers(Entity... entitys) {
        // Entities that are not seated are ignored.
        Arrays.asList(entitys).forEach(passengers::remove);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // An empty set yields a mount packet with no passengers, which unseats everyone.
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public Set<Entity> getPassengers() {
        return ImmutableSet.copyOf(passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
