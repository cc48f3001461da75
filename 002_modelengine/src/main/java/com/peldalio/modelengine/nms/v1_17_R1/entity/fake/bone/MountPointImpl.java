/*
 * Keeps an invisible fake armor stand riding a fake area-effect cloud at a model bone's position,
 * and seats real entities on that armor stand. All of it reaches clients only as packets sent to
 * the players in range of the modeled entity. setBone caches that range manager, and initialize
 * must run before any spawn, despawn or passenger call, because those use cloud and armorStand
 * without a null check. Passengers live in one shared set, and every change to it resends the
 * whole set as a single mount packet.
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

public class MountPointImpl implements MountPoint {

    /**
     * Concurrent set, so passenger changes and reads need no external lock; getPassengers hands
     * out an immutable snapshot instead of this set.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();

    private ModelBone bone;
    /**
     * Taken from the bone's modeled entity and replaced on every setBone, so all later packets go
     * to the range of the new bone's model.
     */
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    /**
     * Only update checks this flag; the other methods assume initialize has already run.
     */
    private boolean isInitialized = false;

    public MountPointImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Both fake entities start at the bone's current position.
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setInvisible(true);
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // Spawn and metadata packets come before the mount packets, so the mounts name entity ids
        // the client has already been told to spawn.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        // The armor stand spawns facing the bone's yaw.
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);

        // Builds a two-level stack: the armor stand rides the cloud, and the stored passengers
        // ride the armor stand.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, mount, passengerMount);
    }

    @Override
    public void spawn(Player player) {
        // Same packet sequence as spawn(), sent to one player only.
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
        // One destroy packet removes both fake entities; passengers are real entities and are not
        // destroyed, only left without a vehicle on the client.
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
        // The armor stand's location is updated in place, but no teleport is sent for it; it
        // follows the cloud it rides and gets only a yaw packet.
        armorStand.getLocation().zero().add(pos);

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw);
    }

    @Override
    public void addPassengers(Entity... entity) {
        // Being a set, an entity added twice appears once.
        passengers.addAll(Arrays.asList(entity));

        // The packet lists every current passenger, not only the new ones, so it replaces the
        // passenger list on clients.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public void removePassengers(Entity... entity) {
        // Entities that were not passengers are ignored; the resent list is whatever remains.
        Arrays.asList(entity).forEach(passengers::remove);

        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();

        // With the set now empty, the packet carries no passengers and dismounts everyone from the
        // armor stand on clients.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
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
