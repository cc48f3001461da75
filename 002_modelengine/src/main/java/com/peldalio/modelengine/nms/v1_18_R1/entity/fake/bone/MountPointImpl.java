/*
 * Anchors passengers to a model bone with two client-side entities: a fake area effect cloud
 * carries an invisible fake armor stand, and the armor stand carries the real passenger entities.
 * initialize() must run before spawn, despawn or any passenger call, because those use the cloud
 * and armor stand directly. Only update() checks the flag, and it does nothing until then. Every
 * change goes out as packets, either to the players the bone's range manager reports or to one
 * player. After each passenger change, the whole passenger set is resent.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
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

public class MountPointImpl implements MountPoint {

    /**
     * The set is concurrent, so it can change while it is being read to build a mount packet.
     * Adding the same entity twice keeps one entry.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();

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
        // The range manager is re-read from the bone's modeled entity, so later packets go to the
        // players in range of the new owner.
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Both fake entities start at the bone's current position. Calling initialize() again
        // replaces both references with new objects.
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setInvisible(true);

        isInitialized = true;
    }

    @Override
    public void spawn() {
        // All packets are built first and sent in one batch. The spawns come ahead of the metadata
        // and mount packets that refer to these entity ids. The armor stand spawns facing the
        // bone's yaw, and the current passengers are mounted straight away.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);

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
        // One destroy packet removes both fake entities; the real passengers themselves are not
        // touched.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        Vector pos = bone.getPosition();
        // The armor stand's server-side location is overwritten in place. Only the cloud is
        // teleported; the armor stand, mounted on the cloud, gets just a rotation packet for the
        // bone's yaw.
        armorStand.getLocation().zero().add(pos);

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw);
    }

    @Override
    public void addPassengers(Entity... entities) {
        // The mount packet is built from the whole set, not just the new entities, so earlier
        // passengers stay on.
        passengers.addAll(Arrays.asList(entities));
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public void removePassengers(Entity... entities) {
        Arrays.asList(entities).forEach(passengers::remove);
        // The packet is rebuilt from the remaining set with the same method used for adding, so
        // removed entities are left out. Removing an entity that was never added just resends the
        // unchanged set.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public void clearPassengers() {
        // With the set empty, the resulting mount packet is built from no passengers.
        passengers.clear();
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns a snapshot copy, so callers cannot change the live set and later changes don't
        // show up in it.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
