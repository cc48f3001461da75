/*
 * Maintains a client-only pair of fake entities at a model bone's position: an area effect cloud
 * carrying an invisible armor stand, on which real entities are seated by packets alone. setBone,
 * which the constructor calls, caches the range manager of the bone's modeled entity, and every
 * broadcast goes to the players it reports in range. initialize must run before spawn or despawn,
 * because those use the cloud and armor stand without null checks. Each passenger change resends a
 * mount packet built from the whole passenger set.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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
     * Backed by a concurrent hash set, so adding an entity twice keeps a single entry. Every mount
     * packet is built from this whole set.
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
        // The range manager is re-read on every call, so moving the point to a bone of another
        // model also changes who receives its packets.
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Both fake entities start at the bone's current position. Calling initialize again
        // replaces them with new instances.
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setInvisible(true);
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // The packets are sent in build order: both entities are spawned and given metadata before
        // the mount packets that refer to their ids. The armor stand rides the cloud, and the
        // passengers ride the armor stand.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange()
                , cloudSpawn, cloudMeta, armorSpawn, armorMeta, mount, passengerMount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);
        NetworkUtils.send(player
                , cloudSpawn, cloudMeta, armorSpawn, armorMeta, mount, passengerMount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both ids. The passenger set is kept, so a later spawn mounts
        // the same passengers again.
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
        // Before initialize the fake entities are null, so ticking early is a no-op.
        if (!isInitialized)
            return;

        Vector pos = bone.getPosition();
        // The armor stand's location is overwritten in place with no packet. Only the cloud is
        // teleported, and the armor stand, as its passenger, receives just a yaw update.
        armorStand.getLocation().zero().add(pos);
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw);
    }

    @Override
    public void addPassengers(org.bukkit.entity.Entity... passengers) {
        // Entities already present are ignored by the set, yet the full mount packet is still
        // resent.
        this.passengers.addAll(Arrays.asList(passengers));
        PacketPlayOutMount passengerMount = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public void removePassengers(org.bukkit.entity.Entity... passengers) {
        Arrays.asList(passengers).forEach(this.passengers::remove);
        // addPassengers is reused with the reduced set, because a mount packet carries the
        // complete remaining passenger list.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // With an empty set, the mount packet seats nothing on the armor stand.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public Set<org.bukkit.entity.Entity> getPassengers() {
        // Returns an immutable snapshot, so callers cannot alter the internal set and do not see
        // later changes.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }

}
