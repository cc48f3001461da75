/*
 * Keeps an invisible fake armor stand riding a fake area effect cloud at a model bone's position,
 * and seats real entities on that armor stand, all by sending packets to the players the model's
 * range manager reports in range. The constructor takes the bone and its range manager and builds
 * both fakes. initialize places them at the bone and enables update, which from then on teleports
 * the cloud and turns the armor stand on each call. The passenger set is the shared state: every
 * add, remove or clear resends the armor stand's mount packet built from it, and spawn includes it
 * too.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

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
     * A concurrent set can change while it is being iterated without a
     * ConcurrentModificationException, and an entity added twice is held only once.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    /**
     * Starts as EMPTY, but the constructor's setBone call replaces it with the model's range
     * manager.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private boolean isInitialized = false;

    /**
     * setBone runs before the fakes exist, which works because it only sets bone and rangeManager.
     * Both fakes start at the bone's position at construction time, and the stand is made
     * invisible before any spawn packet is built from it.
     */
    public MountPointImplB(ModelBone bone) {
        this.setBone(bone);
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(),
                bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(),
                bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Changing the bone also changes the range manager, so later packets go to the viewers of
        // the new bone's modeled entity. The fakes themselves are not moved until initialize or
        // update.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Reads the bone position again, since it may have changed after construction; until this
        // runs, update returns without sending anything.
        this.cloud.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(), this.bone.getPosition().getZ());
        this.armorStand.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(), this.bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        // Both entities are spawned with their metadata before the two mount packets that use
        // their ids: first the armor stand is mounted onto the cloud, then the current passengers
        // onto the armor stand. Only the cloud spawn goes through sendProtocolDependant with the
        // spawn offset key; the rest are passed to send in that order.
        PacketPlayOutSpawnEntity cloud = this.cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = this.cloud.meta();
        PacketPlayOutSpawnEntity armorStand = this.armorStand.spawn(this.bone.getYaw());
        PacketPlayOutEntityMetadata meta = this.armorStand.updateMeta(true);
        PacketPlayOutMount mount = this.cloud.addPassengers(this.armorStand.getEntityId());
        PacketPlayOutMount mount2 = this.armorStand.addPassengers(this.passengers);

        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), cloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), cloudMeta, armorStand, meta, mount, mount2);
    }

    @Override
    public void spawn(Player player) {
        // Builds the same packets as spawn(), but sends them to this one player instead of
        // everyone in range.
        PacketPlayOutSpawnEntity cloud = this.cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = this.cloud.meta();
        PacketPlayOutSpawnEntity armorStand = this.armorStand.spawn(this.bone.getYaw());
        PacketPlayOutEntityMetadata meta = this.armorStand.updateMeta(true);
        PacketPlayOutMount mount = this.cloud.addPassengers(this.armorStand.getEntityId());
        PacketPlayOutMount mount2 = this.armorStand.addPassengers(this.passengers);

        NetworkUtils.sendProtocolDependant(player, cloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStand, meta, mount, mount2);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both fakes. The riders are real entities and are not
        // destroyed, and the passenger set is kept, so a later spawn mounts them again.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(this.cloud.getEntityId(),
                this.armorStand.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(this.cloud.getEntityId(),
                this.armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Before initialize, no teleport or look packet is sent.
        if (!this.isInitialized)
            return;

        Vector pos = this.bone.getPosition();

        // The armor stand rides the cloud, so only its local location is kept in sync
        this.armorStand.getLocation().zero().add(pos);

        // The cloud carries the position through a teleport packet sent with the update offset
        // key, while the armor stand only gets a look packet for the bone's yaw.
        PacketPlayOutEntityTeleport cloud = this.cloud.updatePosition(pos);
        PacketPlayOutEntity.PacketPlayOutEntityLook armorStand = this.armorStand.updateYaw(this.bone.getYaw(), false);
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), cloud, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), armorStand);
    }

    @Override
    public void addPassengers(Entity... passengers) {
        // Entities already present are ignored by the set. The mount packet always lists the whole
        // current set, not just the new entities, because a passenger packet names every rider.
        this.passengers.addAll(Arrays.asList(passengers));
        PacketPlayOutMount packet = this.armorStand.addPassengers(this.passengers);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void removePassengers(Entity... passengers) {
        // Entities not in the set are ignored, but a mount packet with the remaining riders is
        // still sent; if none remain, it lists none.
        Arrays.asList(passengers).forEach(this.passengers::remove);
        PacketPlayOutMount packet = this.armorStand.addPassengers(this.passengers);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void clearPassengers() {
        // Sends a mount packet with an empty passenger list, so clients unseat every rider.
        this.passengers.clear();
        PacketPlayOutMount packet = this.armorStand.addPassengers(this.passengers);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns an immutable snapshot, so callers cannot change the set, and later changes do
        // not show up in it.
        return ImmutableSet.copyOf(this.passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
