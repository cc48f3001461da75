/*
 * Represents a mount point on a model bone as two fake entities that are spawned, moved and
 * removed by sending packets: an area-effect cloud teleported to the bone on each update, and an
 * invisible armor stand riding it that carries real entities as passengers. initialize creates
 * both fakes, so it must run before anything but setBone, and update is the only method that
 * checks for this. The passenger set is the single record: each add, remove or clear resends one
 * mount packet built from the whole remaining set to the players the range manager reports in
 * range.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class MountPointImpl implements MountPoint {

    /**
     * A concurrent set, so iterating it while another thread changes it does not throw
     * ConcurrentModificationException; adding an entity already present has no effect.
     */
    private final Set<org.bukkit.entity.Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    private RangeManager rangeManager;
    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;
    private boolean isInitialized = false;

    public MountPointImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // The range manager is re-read from the bone's modeled entity, so pointing this mount at
        // another bone also changes which players receive later packets.
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setInvisible(true);
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);

        // Both spawns and their metadata are sent before the two mounts, so each mount refers to
        // entities the client has already been sent. Passengers already held are remounted here,
        // so spawning again after a despawn restores them.
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, mount, passengerMount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(player, cloudSpawn, cloudMeta, armorSpawn, armorMeta, mount, passengerMount);
    }

    @Override
    public void despawn() {
        // A single destroy packet removes both fakes; the passenger entities are real and are not
        // destroyed.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(),
                armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(),
                armorStand.getEntityId());

        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        // Returns quietly until initialize has run, because cloud and armorStand are still null
        // before that.
        if (!isInitialized)
            return;

        Vector pos = bone.getPosition();
        // The armor stand's stored location is overwritten in place but gets no teleport; only the
        // cloud is teleported, and the stand that rides it receives just its new yaw.
        armorStand.getLocation().zero().add(pos);

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw);
    }

    @Override
    public void addPassengers(org.bukkit.entity.Entity... passengers) {
        this.passengers.addAll(Arrays.asList(passengers));
        // The mount packet is built from the whole set, not just the new entities: with A already
        // held, adding B sends a mount that lists both A and B.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(this.passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public void removePassengers(org.bukkit.entity.Entity... passengers) {
        Arrays.asList(passengers).forEach(this.passengers::remove);
        // Removal also goes through addPassengers with what remains, so removing A from {A, B}
        // sends a mount that lists B alone; entities not in the set are ignored.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(this.passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // With the set now empty, this sends a mount that has no passengers.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public Set<org.bukkit.entity.Entity> getPassengers() {
        // Returns an immutable snapshot, so later passenger changes do not appear in it and
        // callers cannot edit the live set through it.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
