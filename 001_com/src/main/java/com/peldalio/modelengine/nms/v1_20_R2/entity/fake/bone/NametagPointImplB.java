/*
 * Carries a name above a model bone with the same two-entity stack as the mount point: a
 * client-only area effect cloud with an invisible armor stand riding it, but nothing riding the
 * stand. The constructor places both at the bone, and initialize() reads the position again and
 * enables update(). Each update() teleports the cloud and resends the stand's metadata to players
 * in range. The name and visibility setters change only the stand's stored state, which reaches
 * clients through the metadata packets of spawn and update.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

import lombok.Getter;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class NametagPointImplB implements NametagPoint {

    @Getter private String customName;
    @Getter private boolean customNameVisible;

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    @Getter private final FakeAreaEffectCloud cloud;
    @Getter private final FakeArmorStand armorStand;
    /**
     * Stays false until initialize() runs, and update() does nothing before then.
     */
    private boolean isInitialized;

    public NametagPointImplB(ModelBone bone) {
        this.isInitialized = false;
        // Must run first: it sets bone and rangeManager, which the later methods read.
        this.setBone(bone);

        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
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
        this.cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        // All packets are built before any are sent. The cloud spawn goes alone through
        // sendProtocolDependant with CLOUD_RIDE_OFFSET_SPAWN, then the rest follow in order with
        // the ride packet last, after both entity ids are spawned.
        PacketPlayOutSpawnEntity spawnCloud = this.cloud.spawn();
        PacketPlayOutEntityMetadata cloudMetadata = this.cloud.meta();
        // Unlike the mount point, the stand is spawned without a yaw, and the only ride packet
        // seats the stand on the cloud.
        PacketPlayOutSpawnEntity spawnStand = this.armorStand.spawn();
        PacketPlayOutEntityMetadata standMetadata = this.armorStand.updateMeta(true);
        PacketPlayOutMount cloudRide = this.cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMetadata, spawnStand, standMetadata, cloudRide);
    }

    @Override
    public void spawn(Player player) {
        // Same packets in the same order as spawn(), sent only to the given player.
        PacketPlayOutSpawnEntity spawnCloud = this.cloud.spawn();
        PacketPlayOutEntityMetadata cloudMetadata = this.cloud.meta();
        PacketPlayOutSpawnEntity spawnStand = this.armorStand.spawn();
        PacketPlayOutEntityMetadata standMetadata = this.armorStand.updateMeta(true);
        PacketPlayOutMount cloudRide = this.cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMetadata, spawnStand, standMetadata, cloudRide);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the stand.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        Vector position = bone.getPosition();
        // Updates the stand's stored location in place without a packet of its own; on clients it
        // moves with the cloud it rides, which is teleported below.
        armorStand.getLocation().zero().add(position);
        PacketPlayOutEntityTeleport packet = this.cloud.updatePosition(position);
        // The stand's metadata is resent on every update, so this path, besides spawn, carries
        // name and visibility changes to clients.
        PacketPlayOutEntityMetadata standMetadata = this.armorStand.updateMeta(false);

        // The teleport goes through sendProtocolDependant with CLOUD_RIDE_OFFSET_UPDATE,
        // separately from the metadata send that follows.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), packet, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), standMetadata);
    }

    @Override
    public void setCustomName(String name) {
        // Skips only an equal, non-null stored name. Setting "A" twice returns early on the second
        // call, but null is applied on every call.
        if (this.customName != null && this.customName.equals(name))
            return;
        this.customName = name;

        this.armorStand.setCustomName(name);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        // There is no equality check here, so every call reaches the stand.
        this.customNameVisible = visible;

        this.armorStand.setCustomNameVisible(visible);
    }
}
