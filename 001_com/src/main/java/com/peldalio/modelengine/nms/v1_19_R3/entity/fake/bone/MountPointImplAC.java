/*
 * Gives a bone a seat for real entities: an invisible client-only armor stand that follows the
 * bone and carries a set of passengers. The constructor builds the stand, and initialize() moves
 * it to the bone and enables update(). spawn and despawn send or remove the stand, together with
 * its current passengers, for players in range or for one player. Every passenger change rebuilds
 * one mount packet from the whole set, and the isC flag chooses calibrated or plain teleports in
 * update().
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class MountPointImplAC implements MountPoint {

    /**
     * Being a set, it holds a passenger only once however often it is added, and it is safe for
     * concurrent use; every mount packet is built from its full contents.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;
    /**
     * Stays false until initialize(); update() returns early before then.
     */
    private boolean isInitialized = false;
    private final boolean isC;

    public MountPointImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);
        this.isC = isC;

        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(true);
        // The mount packet carries the passengers current at spawn time, so a newly spawned viewer
        // sees the existing riders.
        PacketPlayOutMount ride = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawnArmorStand, standMeta, ride);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(true);
        PacketPlayOutMount ride = armorStand.addPassengers(passengers);

        NetworkUtils.send(player, spawnArmorStand, standMeta, ride);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        Packet teleport;
        // isC, fixed at construction, picks updatePositionCalibrated or updatePosition; both take
        // the bone's yaw as well as its position.
        if (isC)
            teleport = armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition());
        else
            teleport = armorStand.updatePosition(bone.getYaw(), bone.getPosition());

        NetworkUtils.send(rangeManager.getPlayerInRange(), teleport);
    }

    @Override
    public void addPassengers(Entity... entity) {
        // For example, adding B and A to the set {A} sends a mount packet listing A and B, and the
        // set absorbs the duplicate A.
        this.passengers.addAll(Arrays.asList(entity));
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void removePassengers(Entity... entity) {
        // Removal also sends the remaining set through addPassengers; removing B from {A, B} sends
        // a packet that lists only A.
        Arrays.asList(entity).forEach(passengers::remove);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // The mount packet is built from the now empty set, so it lists no passengers for the
        // stand.
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns a snapshot copy, so callers cannot change the set and later changes do not show
        // in it.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
