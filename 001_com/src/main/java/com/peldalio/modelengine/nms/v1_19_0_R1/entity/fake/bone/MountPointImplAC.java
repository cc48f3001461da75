/*
 * Gives a model bone a seat made of one invisible fake armor stand that carries a set of real
 * entities as passengers. The stand is moved by packets sent to the players in range. Each
 * passenger change edits the concurrent set and then sends a mount packet built from the whole
 * set, so the client's passenger list is replaced each time. The constructor builds the stand at
 * the bone's position, and initialize moves it there again and enables update. isC chooses the
 * calibrated or plain position update.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
     * Concurrent set, so adding the same entity twice keeps one entry; spawn and every passenger
     * change send its full contents.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;
    private boolean isInitialized = false;
    /**
     * Fixed at construction; true selects the calibrated position update in update.
     */
    private final boolean isC;

    public MountPointImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        this.isC = isC;

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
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
        // The stand spawns at the bone yaw with full metadata, then the mount with the current
        // set, so a player who arrives later sees the riders already seated.
        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                entity,
                metadata,
                mount
        );
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);

        NetworkUtils.send(player, entity, metadata, mount);
    }

    @Override
    public void despawn() {
        // Destroys only the stand; the passengers are real entities, and the set is kept for the
        // next spawn.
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
        // Does nothing until initialize has run.
        if (!isInitialized) {
            return;
        }

        // Both variants take the bone yaw and position; isC picks the calibrated one.
        Packet packet = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition())
                : armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void addPassengers(Entity... entitys) {
        // Entities already in the set stay once; the mount packet lists the whole set, not just
        // the new entries.
        passengers.addAll(Arrays.asList(entitys));
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void removePassengers(Entity... entitys) {
        // Entities not in the set are ignored, and the mount built from what remains is sent even
        // when nothing changed.
        Arrays.asList(entitys).forEach(passengers::remove);
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();
        // With an empty set the mount packet carries no passengers, which unseats every rider on
        // the client.
        PacketPlayOutMount mount = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), mount);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns a copy, so callers cannot change the set and later changes do not show in it.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
