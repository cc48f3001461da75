/*
 * Lets real entities ride a bone by seating them on an invisible fake armor stand placed at the
 * bone. Passengers are kept in a concurrent set, and each add, remove or clear rebuilds the mount
 * packet from the whole set and broadcasts it to in-range players. spawn sends the stand together
 * with its current passengers, so a player who sees it late also gets the riders. update moves the
 * stand with the bone's yaw once initialize has run, using the calibrated or plain method chosen
 * by isC.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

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
     * This is Guava's concurrent hash set, backed by ConcurrentHashMap: duplicates collapse, null
     * elements are rejected, and it may be changed while getPassengers copies it.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;
    private boolean isInitialized = false;
    /**
     * This is fixed per instance and read only by update to choose the position method.
     */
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
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity pSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata pMeta = armorStand.updateMeta(true);

        // The mount packet is built from the full passenger set, so each spawn restores every
        // current rider.
        PacketPlayOutMount pMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), pSpawn, pMeta, pMount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity pSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata pMeta = armorStand.updateMeta(true);

        PacketPlayOutMount pMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(player, pSpawn, pMeta, pMount);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy pDespawn = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), pDespawn);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy pDespawn = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(player, pDespawn);
    }

    @Override
    public void update() {
        if (!isInitialized) return;

        // Both branches take the bone's yaw and position, and the result is held as Packet<?> so
        // either method's packet type fits.
        Packet<?> pUpdate = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) : armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        NetworkUtils.send(rangeManager.getPlayerInRange(), pUpdate);
    }

    @Override
    public void addPassengers(Entity... entities) {

        // An entity that is already present is kept only once.
        passengers.addAll(Arrays.asList(entities));

        // The packet lists every passenger in the set, not just the ones added in this call.
        PacketPlayOutMount pMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), pMount);
    }

    @Override
    public void removePassengers(Entity... entities) {

        // Entities that are not in the set are skipped, but the mount packet is sent anyway.
        Arrays.asList(entities).forEach(passengers::remove);

        // The same addPassengers call builds the packet for removal, because it lists only the
        // passengers that remain.
        PacketPlayOutMount pMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), pMount);
    }

    @Override
    public void clearPassengers() {

        passengers.clear();

        // With the set empty, the mount packet carries no passengers.
        PacketPlayOutMount pMount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), pMount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Callers get an immutable snapshot, so changes to the set after this call do not show up
        // in the returned copy.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
