/*
 * Shows a model bone's mount point to clients as two fake entities: an invisible armor stand
 * riding an area effect cloud, with real entities riding the armor stand. The constructor and
 * setBone capture the bone and its modeled entity's range manager. initialize moves both fakes to
 * the bone and enables update. The spawn methods build spawn, metadata and mount packets for both
 * fakes and send them to players in range or to one player. Each update teleports the cloud and
 * sends the armor stand's yaw. Every passenger change edits one shared set and resends the armor
 * stand's whole mount list.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class MountPointImplB implements MountPoint {

    /**
     * Backed by a concurrent map, so it can be iterated to build a mount packet while another call
     * edits it; adding the same entity twice keeps one entry.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();

    private ModelBone bone;
    /**
     * The EMPTY default is replaced in the constructor, because setBone runs before anything else.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    /**
     * Stays false until initialize() runs; until then update() sends nothing.
     */
    private boolean isInitialized = false;

    /**
     * Both fakes start at the bone's position at construction time; initialize() re-places them at
     * the bone's position at that later moment.
     */
    public MountPointImplB(ModelBone bone) {
        this.setBone(bone);
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Read again on every bone change, so later packets go to the players in range of the new
        // bone's modeled entity.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        // All packets are built before any is sent; the cloud's mount packet names the armor
        // stand's id, and the armor stand's mount packet lists every current passenger.
        PacketPlayOutSpawnEntity cloudSp = cloud.spawn();
        PacketPlayOutEntityMetadata cloudSm = cloud.meta();
        PacketPlayOutSpawnEntity armorSp = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorSm = armorStand.updateMeta(true);
        PacketPlayOutMount cloudPm = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount armorPm = armorStand.addPassengers(this.passengers);
        // The cloud spawn goes alone through the protocol-dependent sender with the spawn offset
        // constant; the mount packets come last, after both spawn packets, so the ids they name
        // already exist on the client.
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), this.cloud, cloudSp, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), cloudSm, armorSp, armorSm, cloudPm, armorPm);
    }

    @Override
    public void spawn(Player player) {
        // Same packet sequence as spawn(), sent only to the given player.
        PacketPlayOutSpawnEntity cloudSp = cloud.spawn();
        PacketPlayOutEntityMetadata cloudSm = cloud.meta();
        PacketPlayOutSpawnEntity armorSp = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorSm = armorStand.updateMeta(true);
        PacketPlayOutMount cloudPm = cloud.addPassengers(armorStand.getEntityId());
        PacketPlayOutMount armorPm = armorStand.addPassengers(this.passengers);
        NetworkUtils.sendProtocolDependant(player, this.cloud, cloudSp, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudSm, armorSp, armorSm, cloudPm, armorPm);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both fakes; the passenger set is kept, so a later spawn
        // mounts the same entities again.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(this.cloud.getEntityId(), this.armorStand.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(this.cloud.getEntityId(), this.armorStand.getEntityId());
        NetworkUtils.send(player, packet);
    }

    @Override
    public void update() {
        if (!this.isInitialized)
            return;

        Vector vec = this.bone.getPosition();
        // Resets the armor stand's stored location to the bone position without building a
        // teleport for it; only the cloud is teleported, and the armor stand rides it.
        armorStand.getLocation().zero().add(vec);
        PacketPlayOutEntityTeleport tp = this.cloud.updatePosition(vec);
        // Only the armor stand's rotation is sent; its position comes from riding the cloud.
        PacketPlayOutEntity.PacketPlayOutEntityLook yaw = this.armorStand.updateYaw(this.bone.getYaw(), false);
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), this.cloud, tp, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), yaw);
    }

    @Override
    public void addPassengers(Entity... entity) {
        // A mount packet carries the full passenger list, so the whole set is resent, not just the
        // new entities.
        this.passengers.addAll(Arrays.asList(entity));
        PacketPlayOutMount packet = this.armorStand.addPassengers(this.passengers);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void removePassengers(Entity... entity) {
        // Entities not in the set are ignored; resending the reduced set makes the client drop the
        // removed riders.
        Arrays.asList(entity).forEach(this.passengers::remove);
        PacketPlayOutMount packet = this.armorStand.addPassengers(this.passengers);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void clearPassengers() {
        // The mount packet then lists no passengers, so every rider is dismounted on the client.
        this.passengers.clear();
        PacketPlayOutMount packet = this.armorStand.addPassengers(this.passengers);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns a snapshot; later passenger changes don't show in it, and it can't be modified.
        return ImmutableSet.copyOf(this.passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return this.cloud;
    }

    public FakeArmorStand getArmorStand() {
        return this.armorStand;
    }
}
