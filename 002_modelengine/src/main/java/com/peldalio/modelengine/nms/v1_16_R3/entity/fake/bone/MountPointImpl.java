/*
 * Anchors passengers to a model bone using two client-side fake entities: an invisible armor stand
 * that rides an area effect cloud, with the tracked passengers riding the armor stand. initialize
 * builds both entities from the bone's position and must come before spawn, update or any
 * passenger change, because those use the entities without a null check. The passengers set is
 * shared by spawn and the passenger methods, and each mount packet is built from the whole set.
 * update moves the cloud and turns the armor stand to the bone's yaw for every player in range.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class MountPointImpl implements MountPoint {

    /**
     * A concurrent set, so repeated adds of one entity keep a single entry and the passenger
     * methods can change it while getPassengers copies it.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    /**
     * Only update checks this flag.
     */
    private boolean isInitialized = false;

    public MountPointImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Every broadcast below goes to the players this range manager reports in range, so a new
        // bone also retargets them.
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // The stand is set invisible here, before any spawn builds its metadata packet.
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setInvisible(true);

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        // The armor stand spawns facing the bone's current yaw, so a late viewer starts with the
        // same facing that update keeps sending.
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        // Sends the current passenger set to a newly spawned viewer; with no passengers the set is
        // empty.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudSpawn, cloudMeta, armorSpawn, armorMeta, mount, passengerMount);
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
        // The stand's location is reset in place; only the cloud gets a teleport packet, and the
        // stand rides it.
        armorStand.getLocation().zero().add(pos);
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);
        // The look packet carries only the bone's yaw, so rotation reaches viewers each update
        // even though the stand is never teleported.
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw);
    }

    @Override
    public void addPassengers(Entity... passengers) {
        this.passengers.addAll(Arrays.asList(passengers));
        // The packet lists the whole set, not just the new entities: adding B while A is mounted
        // sends a packet with both A and B.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public void removePassengers(Entity... passengers) {
        Arrays.asList(passengers).forEach(this.passengers::remove);
        // Removal is sent as a mount packet holding only the remaining passengers; removing A from
        // {A, B} sends {B}.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // An empty set yields a mount packet with no passengers.
        PacketPlayOutMount passengerMount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), passengerMount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns a snapshot, so callers can't change the tracked set and later changes don't show
        // in it.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
