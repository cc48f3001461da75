/*
 * Keeps a mount point on a model bone as client-side entities only: an invisible fake armor stand
 * rides a fake area effect cloud, and the tracked passengers ride the armor stand. spawn builds
 * the cloud, the armor stand and both mount packets, then sends them to every player in range of
 * the bone's modeled entity or to one player. despawn destroys both entity ids in one packet. Once
 * initialize has run, update moves the cloud to the bone's position and turns the armor stand to
 * the bone's yaw. Passenger changes edit the shared set and resend the armor stand's full mount
 * packet.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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
     * A concurrent set, so passenger edits and the iteration inside armorStand.addPassengers can
     * overlap across threads without a ConcurrentModificationException. Duplicates collapse, so
     * adding an entity twice leaves one entry.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();

    private ModelBone bone;
    /**
     * Starts as RangeManager.EMPTY, but the constructor's setBone call replaces it before any
     * packet can be sent.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    /**
     * Guards update: until initialize has copied the current bone position into both entities,
     * update sends nothing.
     */
    private boolean isInitialized = false;

    /**
     * setBone runs first so rangeManager is set. Both fake entities start at the bone's position
     * as it is at construction time, and initialize places them again later.
     */
    public MountPointImplB(ModelBone bone) {
        this.setBone(bone);
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        // Swapping the bone also swaps the audience: later packets go to players in range of the
        // new bone's modeled entity. Entities that are already spawned are not moved or resent
        // here.
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // All packets are built before any is sent. In the send order both mount packets come
        // after both spawns: the armor stand is mounted on the cloud, then the passengers on the
        // armor stand.
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata updateCloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata updateArmorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount armorStandMount = armorStand.addPassengers(passengers);

        // The cloud spawn goes out on its own through sendProtocolDependant with
        // CLOUD_RIDE_OFFSET_SPAWN, ahead of the batch that mounts onto it.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), updateCloudMeta, spawnArmorStand, updateArmorStandMeta, cloudMount, armorStandMount);
    }

    @Override
    public void spawn(Player player) {
        // Same packet sequence as spawn(), sent only to the given player.
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata updateCloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata updateArmorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount armorStandMount = armorStand.addPassengers(passengers);

        NetworkUtils.sendProtocolDependant(player, spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, updateCloudMeta, spawnArmorStand, updateArmorStandMeta, cloudMount, armorStandMount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both ids. Passengers are neither dismounted nor dropped from
        // the set, so a later spawn remounts them.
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
        if (!isInitialized)
            return;

        Vector position = bone.getPosition();
        // The armor stand rides the cloud, so only its stored location is synced here
        armorStand.getLocation().zero().add(position);
        // Only the cloud is teleported, through the protocol-dependent path with the update
        // offset. The armor stand gets just a look packet, so it turns with the bone's yaw.
        PacketPlayOutEntityTeleport updateCloudPosition = cloud.updatePosition(position);
        PacketPlayOutEntity.PacketPlayOutEntityLook armorStandUpdateYaw = armorStand.updateYaw(bone.getYaw(), false);

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), updateCloudPosition, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandUpdateYaw);
    }

    @Override
    public void addPassengers(Entity... entities) {
        // Entities already in the set are absorbed, so repeated adds do not grow the list.
        passengers.addAll(Arrays.asList(entities));
        // The mount packet is built from the whole set, not just the new entities, so it states
        // the full passenger list.
        PacketPlayOutMount armorStandMount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandMount);
    }

    @Override
    public void removePassengers(Entity... entities) {
        // Entities not in the set are skipped without error. The packet then carries the remaining
        // set, so a removal is expressed by resending what is left.
        Arrays.asList(entities).forEach(passengers::remove);
        PacketPlayOutMount armorStandMount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandMount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // With the set empty, the mount packet lists no passengers.
        PacketPlayOutMount armorStandMount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandMount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns a snapshot that cannot be modified; later edits to the set do not appear in it.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
