/*
 * Keeps two client-only entities at a model bone's position so that real entities can be seated
 * there: an area effect cloud, and an invisible armor stand riding it. The constructor places both
 * at the bone, and initialize() reads the position again and enables update(). The spawn and
 * despawn methods send packets either to every player the range manager reports in range or to one
 * given player. Passengers are kept in a concurrent set, and each change to it resends the stand's
 * full mount packet to the players in range.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

import java.util.Arrays;
import java.util.Set;

import lombok.Getter;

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
     * Concurrent set, so adding an entity that is already present leaves it unchanged, but the
     * mount packet is still resent.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();

    private ModelBone bone;
    /**
     * Replaced by setBone in the constructor before cloud and armorStand exist, and refreshed
     * whenever the bone is swapped.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    @Getter private final FakeAreaEffectCloud cloud;
    @Getter private final FakeArmorStand armorStand;
    /**
     * Stays false until initialize() runs, and update() does nothing before then.
     */
    private boolean isInitialized;

    public MountPointImplB(ModelBone bone) {
        this.isInitialized = false;
        // Must run first: it sets both bone and rangeManager, which every later method reads.
        this.setBone(bone);

        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Every broadcast below goes to the players of the owning modeled entity's range manager,
        // so swapping bones also changes who receives packets.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        // All packets are built before anything is sent. The cloud spawn goes alone through
        // sendProtocolDependant with CLOUD_RIDE_OFFSET_SPAWN. The rest go in one ordered send with
        // both ride packets last, so the cloud and stand ids are already spawned on the client
        // when the ride packets name them.
        PacketPlayOutSpawnEntity spawnCloud = this.cloud.spawn();
        PacketPlayOutEntityMetadata cloudMetadata = this.cloud.meta();
        // Only the stand is spawned with the bone's yaw; the cloud spawn takes no rotation.
        PacketPlayOutSpawnEntity spawnStand = this.armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata standMetadata = this.armorStand.updateMeta(true);
        // Builds a two-level stack: the stand rides the cloud, and the tracked passengers ride the
        // stand.
        PacketPlayOutMount cloudRide = this.cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount standRide = armorStand.addPassengers(passengers);

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMetadata, spawnStand, standMetadata, cloudRide, standRide);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnCloud = this.cloud.spawn();
        PacketPlayOutEntityMetadata cloudMetadata = this.cloud.meta();
        PacketPlayOutSpawnEntity spawnStand = this.armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata standMetadata = this.armorStand.updateMeta(true);
        PacketPlayOutMount cloudRide = this.cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount standRide = armorStand.addPassengers(passengers);

        NetworkUtils.sendProtocolDependant(player, spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMetadata, spawnStand, standMetadata, cloudRide, standRide);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both fake entities. The passengers stay in the set, so a
        // later spawn mounts them again.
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
        // Moves the stand's stored location onto the bone in place and sends no packet for it. The
        // stand rides the cloud, so only the cloud is teleported.
        armorStand.getLocation().zero().add(position);
        PacketPlayOutEntityTeleport teleport = this.cloud.updatePosition(position);
        // Yaw goes out as a separate look packet for the stand, with false as the second argument.
        PacketPlayOutEntity.PacketPlayOutEntityLook yaw = this.armorStand.updateYaw(bone.getYaw(), false);

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), yaw);
    }

    @Override
    public void addPassengers(Entity... entities) {
        passengers.addAll(Arrays.asList(entities));
        // The packet is built from the whole set, not only the added entities, so it lists every
        // current passenger.
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void removePassengers(Entity... entities) {
        Arrays.asList(entities).forEach(passengers::remove);
        // The packet is rebuilt from what remains after removal; entities that were not in the set
        // are skipped by remove.
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // With the set now empty, the mount packet is built from no passengers.
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns an immutable snapshot: later changes to the live set do not appear in it, and
        // callers cannot change it.
        return ImmutableSet.copyOf(passengers);
    }
}
