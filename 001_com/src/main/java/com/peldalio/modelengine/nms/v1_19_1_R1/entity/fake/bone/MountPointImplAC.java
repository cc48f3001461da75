/*
 * Carries real entities as passengers of an invisible fake armor stand placed at a bone. The
 * passengers live in a concurrent set. Every add, remove or clear resends one mount packet built
 * from the whole set, so clients always get the full list. spawn() sends the stand's spawn and
 * metadata, then a mount for the current passengers. Each update() moves the stand to the bone's
 * position and yaw, using the calibrated variant when isC is true. Recipients come from the bone's
 * range manager.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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
     * This is a Guava concurrent hash set, so adding an entity twice keeps a single entry.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;

    private boolean isInitialized = false;
    /**
     * Fixed at construction, and chooses which position update method update() uses.
     */
    private final boolean isC;

    public MountPointImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);
        this.isC = isC;
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // The stand is made invisible before any spawn, so its first metadata already carries that
        // flag.
        armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        // Includes passengers added before spawn, so players who see the stand later also see its
        // riders.
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandSpawn, armorStandMeta, mount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);

        NetworkUtils.send(player, armorStandSpawn, armorStandMeta, mount);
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

        // Both branches send the bone's yaw and position, and a true isC picks the calibrated
        // variant.
        Packet packet = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition())
                : armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void addPassengers(Entity... entitys) {
        // Duplicates are absorbed by the set. The mount then lists every passenger, not just the
        // new ones.
        passengers.addAll(Arrays.asList(entitys));
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void removePassengers(Entity... entitys) {
        // Entities that are not in the set are ignored, but the mount for the remaining passengers
        // is still sent.
        Arrays.asList(entitys).forEach(passengers::remove);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // The mount is re-sent built from the now-empty set.
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns an immutable snapshot, so callers cannot change the internal set and later
        // changes do not show in it.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
