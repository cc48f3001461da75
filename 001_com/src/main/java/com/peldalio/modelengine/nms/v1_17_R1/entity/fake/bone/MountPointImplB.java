/*
 * Anchors a mount point to a model bone by spawning, for players in range, an area effect cloud
 * that carries an invisible armor stand, with a set of passenger entities riding that stand. The
 * constructor and setBone bind the bone and take the recipients from the range manager of the
 * bone's modeled entity. initialize moves both helpers to the bone's current position and unlocks
 * update, which then sends the cloud's new position and the stand's yaw on each call. Spawning
 * sends, in order, the cloud, its metadata, the stand, its metadata, the stand-on-cloud mount and
 * the passengers-on-stand mount. Each passenger change edits the set and resends the stand's
 * complete passenger list.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import java.util.Set;

import lombok.val;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import static com.peldalio.modelengine.nms.v1_17_R1.PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN;
import static com.peldalio.modelengine.nms.v1_17_R1.PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE;
import static java.util.Arrays.asList;

public class MountPointImplB implements MountPoint {

    /**
     * Guava concurrent set: adding an entity twice leaves one entry, and getPassengers hands out a
     * copy rather than this set.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private ModelBone bone;
    /**
     * Placeholder only, since the constructor's setBone call replaces it before any packet is
     * sent.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    /**
     * Stays false until initialize runs, and update does nothing while it is false.
     */
    private boolean isInitialized = false;

    public MountPointImplB(ModelBone bone) {
        // setBone runs before the helpers are built, so the range manager is already bound.
        setBone(bone);
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // Only the stand is made invisible; the cloud's appearance comes from its own metadata
        // packet.
        armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Rebinding also changes the recipients, because later sends go to players in range of the
        // new bone's entity.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Resyncs both helpers in case the bone moved after construction, then allows update to
        // run.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // The cloud spawn goes out first through sendProtocolDependant with the spawn offset; the
        // rest follow in one batch so both entities exist before the mount packets that refer to
        // their ids.
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity spawnStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        // Two-level mount: the stand rides the cloud and the passengers ride the stand, and an
        // empty set yields a mount packet with no passengers.
        PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount standMount = armorStand.addPassengers(passengers);

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnCloud, CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, spawnStand, armorStandMeta, cloudMount, standMount);
    }

    @Override
    public void spawn(Player player) {
        // Same packet sequence as spawn(), sent to a single player only.
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity spawnStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount standMount = armorStand.addPassengers(passengers);

        NetworkUtils.sendProtocolDependant(player, spawnCloud, CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, spawnStand, armorStandMeta, cloudMount, standMount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both ids, and the passenger set is kept, so a later spawn
        // remounts the same passengers.
        val destroy = new PacketPlayOutEntityDestroy(new int[]{
                cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        val destroy = new PacketPlayOutEntityDestroy(new int[]{
                cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        val pos = bone.getPosition();
        // The armor stand rides the cloud, so only its cached location is moved
        armorStand.getLocation().zero().add(pos);
        // Only the cloud is moved over the network, using the update-time ride offset; the stand's
        // yaw is sent on its own.
        val cloudPos = cloud.updatePosition(pos);
        val armorStandRot = armorStand.updateYaw(bone.getYaw(), false);

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudPos, CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandRot);
    }

    @Override
    public void addPassengers(Entity... passengers) {
        this.passengers.addAll(asList(passengers));
        val packet = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void removePassengers(Entity... passengers) {
        asList(passengers).forEach(this.passengers::remove);
        // The mount packet carries the whole remaining set, so it replaces the earlier passenger
        // list; removing an entity that is not present still resends the unchanged list.
        val packet = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // Sends a mount packet with an empty passenger list.
        val packet = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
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
