/*
 * Keeps a client-side mount point on a model bone: a fake area effect cloud carries an invisible
 * fake armor stand, and the stand carries the real passenger entities. initialize() must run
 * before the packet methods, because it creates both fake entities at the bone's position; only
 * update() checks whether it has run. Packets go either to one player or to every player the
 * owning entity's RangeManager reports in range. Whenever the passenger set changes, the whole set
 * is sent again in the stand's mount packet.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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
     * This is a concurrent set, so building a mount packet from it tolerates changes made at the
     * same time. Adding an entity that is already present has no effect.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    /**
     * Replaced by setBone(); it decides which players receive every broadcast packet.
     */
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;
    /**
     * Only update() reads this flag; the other packet methods assume initialize() has already run.
     */
    private boolean isInitialized = false;

    public MountPointImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Looked up through the bone's active model and its modeled entity, so binding a new bone
        // also changes the audience for later packets.
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Both fake entities start at the bone's current position; the stand is made invisible so
        // only what it carries is seen.
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setInvisible(true);
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // Sent in this order: cloud spawn and metadata, stand spawn and metadata, then the stand
        // mounted on the cloud and the passengers on the stand, so each mount refers to ids
        // already spawned.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudSpawn, cloudMeta, armorSpawn, armorMeta, mount, passengerMount);
    }

    @Override
    public void spawn(Player player) {
        // Same packet sequence as spawn(), addressed to a single player.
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
        // One destroy packet holds both fake ids; the real passengers are not in it.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(new int[]{cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(new int[]{cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        Vector pos = bone.getPosition();
        // Copies the bone position into the stand's existing location vector in place (zero, then
        // add) instead of replacing the object.
        armorStand.getLocation().zero().add(pos);

        // Only the cloud gets a teleport; for the stand, only a look packet with the bone's yaw is
        // sent.
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw);
    }

    @Override
    public void addPassengers(Entity... passengers) {
        this.passengers.addAll(Arrays.asList(passengers));
        // The mount packet is built from the whole merged set, not just the newly added entities.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public void removePassengers(Entity... passengers) {
        // Entities that are not in the set are ignored; the stand's mount packet is then rebuilt
        // from whatever remains.
        Arrays.asList(passengers).forEach(this.passengers::remove);
        PacketPlayOutMount passengerMount = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public void clearPassengers() {
        this.passengers.clear();
        // The mount packet is still sent, built from the now empty set.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns an immutable copy, so callers cannot change the live set and later changes do
        // not appear in it.
        return ImmutableSet.copyOf(passengers);
    }

    /**
     * Null until initialize() runs; the same holds for getArmorStand().
     */
    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
