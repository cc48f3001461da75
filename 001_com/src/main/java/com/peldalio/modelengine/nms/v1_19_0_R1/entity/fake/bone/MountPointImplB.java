/*
 * Keeps a client-side seat for a model bone. The seat is an invisible fake armor stand riding a
 * fake area effect cloud, and the tracked passenger entities ride the armor stand. setBone binds
 * the bone and its modeled entity's range manager, and initialize moves both fakes onto the bone
 * and unlocks update. spawn and despawn send packets either to every player in range or to one
 * player, and update teleports the cloud and turns the armor stand. Every passenger change resends
 * the full passenger list from the shared concurrent set.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * {@link MountPoint} that seats its passengers on an invisible armor stand, which itself rides an area effect cloud.
 * The cloud's spawn and teleport packets are sent with a protocol dependant riding offset.
 */
public class MountPointImplB implements MountPoint {

    /**
     * Concurrent hash set, so duplicates collapse. Its whole content is sent as the armor stand's
     * passenger list on each spawn and each passenger change.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();

    private ModelBone bone;
    /**
     * Starts as RangeManager.EMPTY and is replaced by setBone, which the constructor calls before
     * anything else.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    /**
     * Stays false until initialize runs. update returns early until then, so no movement packets
     * go out for fakes placed only by the constructor.
     */
    private boolean isInitialized = false;

    public MountPointImplB(ModelBone bone) {
        // setBone walks bone.getActiveModel().getModeledEntity(), so that chain must already be
        // non-null when the mount point is built.
        this.setBone(bone);
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    /**
     * Copies the bone's current position into both fakes and then enables update; calling it again
     * just re-places them.
     */
    @Override
    public void initialize() {
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // Both spawns and their metadata are built before the two mount packets. The mounts go out
        // last in the send order, after both entity ids have been spawned on the client.
        final PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        final PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        // Unlike the cloud, the armor stand is spawned facing the bone's yaw.
        final PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        final PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        final PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());
        final PacketPlayOutMount armorStandMount = armorStand.addPassengers(passengers);

        // The cloud spawn alone goes through sendProtocolDependant with CLOUD_RIDE_OFFSET_SPAWN;
        // the remaining packets share one plain send in the listed order.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, cloudMount, armorStandMount);
    }

    /**
     * Same packet sequence as spawn(), aimed at a single player, such as one newly in range.
     */
    @Override
    public void spawn(Player player) {
        final PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        final PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        final PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        final PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        final PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());
        final PacketPlayOutMount armorStandMount = armorStand.addPassengers(passengers);

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStandSpawn, armorStandMeta, cloudMount, armorStandMount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both fakes. The passenger set is left untouched, so a later
        // spawn seats the same entities again.
        final PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        final PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Guard against ticks that arrive before initialize.
        if (!isInitialized) return;

        final Vector position = bone.getPosition();
        // Rewrites the armor stand's stored location in place to equal the bone position. Only a
        // look packet is sent for it, because it moves with the cloud it rides.
        armorStand.getLocation().zero().add(position);

        final PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(position);
        final PacketPlayOutEntity.PacketPlayOutEntityLook armorStandYaw = armorStand.updateYaw(bone.getYaw(), false);

        // The cloud teleport uses the update offset, CLOUD_RIDE_OFFSET_UPDATE, not the spawn one.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudPosition, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandYaw);
    }

    @Override
    public void addPassengers(Entity... passengers) {
        // The mount packet below carries the full set, not only the new entities. It is still sent
        // when no entities are passed.
        this.passengers.addAll(Arrays.asList(passengers));
        final PacketPlayOutMount armorStandMount = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandMount);
    }

    @Override
    public void removePassengers(Entity... passengers) {
        // Entities that are not present are ignored by remove.
        Arrays.asList(passengers).forEach(this.passengers::remove);
        // addPassengers is reused with the remaining set because a mount packet states the
        // complete passenger list. For example, removing A from {A, B} sends a list holding only
        // B.
        final PacketPlayOutMount armorStandMount = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandMount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // Sends an empty passenger list, which unseats everyone on the clients.
        final PacketPlayOutMount armorStandMount = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandMount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns a snapshot; later changes to the set do not show in it.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
