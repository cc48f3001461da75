/*
 * Shows a client-side seat that follows a model bone. A fake area effect cloud carries an
 * invisible fake armor stand, and the tracked passengers ride on that armor stand. Packets go
 * either to the players reported by the bone's range manager or to a single given player. Update
 * sends nothing until initialize has run. The passenger set is shared by the mutators and both
 * spawn methods, and every mutation resends a mount packet built from the whole set.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
     * A concurrent set, so adding an entity that is already present keeps a single entry.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    /**
     * Replaced straight away by the constructor's setBone call; EMPTY is only the value before
     * that.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    /**
     * Only initialize sets this, and until then update returns without sending anything.
     */
    private boolean isInitialized = false;

    public MountPointImplB(ModelBone bone) {
        setBone(bone);

        // Both fake entities start at the bone's position at construction time, and initialize
        // later reads that position again.
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // The range manager comes from the bone's active model's modeled entity, so replacing the
        // bone also changes which players receive packets.
        rangeManager = this.bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Moves both entities to the bone's current position, since the bone may have moved after
        // construction.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata rideMetaCloud = cloud.meta();

        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata rideMetaArmorStand = armorStand.updateMeta(true);

        // Builds the riding chain: the cloud carries the armor stand, and the armor stand carries
        // every current passenger.
        PacketPlayOutMount mount1 = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount mount2 = armorStand.addPassengers(passengers);

        // The cloud spawn goes out first, through the protocol-dependent sender with the spawn
        // ride offset. The cloud metadata, armor stand spawn, metadata and both mount packets then
        // follow in that order.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(),
                rideMetaCloud, spawnArmorStand, rideMetaArmorStand, mount1, mount2);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata rideMetaCloud = cloud.meta();

        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata rideMetaArmorStand = armorStand.updateMeta(true);

        PacketPlayOutMount mount1 = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount mount2 = armorStand.addPassengers(passengers);

        NetworkUtils.sendProtocolDependant(player,
                spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, rideMetaCloud, spawnArmorStand, rideMetaArmorStand, mount1, mount2);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities, but passengers stay in the set, so a later
        // spawn mounts them again.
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
        if (!isInitialized) return;

        Vector position = bone.getPosition();
        // Resets the armor stand's stored location to the bone position. Only the cloud gets a
        // position packet, while the armor stand gets only a yaw packet.
        armorStand.getLocation().zero().add(position);

        PacketPlayOutEntityTeleport updateCloud = cloud.updatePosition(position);
        PacketPlayOutEntity.PacketPlayOutEntityLook move = armorStand.updateYaw(bone.getYaw(), false);

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                updateCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), move);
    }

    @Override
    public void addPassengers(Entity... entities) {
        // The mount packet lists the full set. For example, with A already seated,
        // addPassengers(B) sends a mount for both A and B.
        passengers.addAll(Arrays.asList(entities));
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void removePassengers(Entity... entities) {
        // Removing an entity that is not in the set changes nothing, yet a mount packet is still
        // sent.
        Arrays.asList(entities).forEach(passengers::remove);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // Built from the now empty set, so clients see the armor stand with no passengers.
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns a copy, so later changes do not show in it and callers cannot alter the internal
        // set.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
