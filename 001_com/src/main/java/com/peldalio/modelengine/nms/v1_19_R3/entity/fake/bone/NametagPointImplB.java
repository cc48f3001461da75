/*
 * Shows a nametag at a model bone with an invisible fake armor stand that rides a fake area effect
 * cloud. Only the cloud is ever moved; the stand holds the custom name and visibility. setBone
 * fixes the bone and its range manager. initialize() places both entities and enables update().
 * spawn() sends cloud spawn, cloud metadata, stand spawn, stand metadata and then the mount
 * packet. Each update() teleports the cloud and resends the stand's metadata, so name changes made
 * through the setters appear on the next update.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class NametagPointImplB implements NametagPoint {

    private String customName;
    private boolean customNameVisible;
    private ModelBone bone;
    /**
     * EMPTY until setBone installs the range manager of the bone's modeled entity; all broadcasts
     * use its players in range.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    /**
     * Guards update(); set only by initialize().
     */
    private boolean isInitialized = false;

    /**
     * setBone runs first so rangeManager is valid, and the stand is made invisible before any
     * metadata is built, leaving only its name to show.
     */
    public NametagPointImplB(ModelBone bone) {
        setBone(bone);
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Both entities are moved to the bone's current position, which may differ from the
        // position at construction.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        // No yaw is passed here, unlike the mount point, because a nametag needs no facing.
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn();
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);

        // The cloud carries the armor stand; the mount packet is sent after both spawns so both
        // entity ids are already known.
        PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());

        // Only the cloud spawn uses the protocol-dependent send with the spawn ride offset.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, cloudMount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn();
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);

        PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStandSpawn, armorStandMeta, cloudMount);
    }

    @Override
    public void despawn() {
        // One destroy packet covers both entity ids.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] { cloud.getEntityId(), armorStand.getEntityId() });
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] { cloud.getEntityId(), armorStand.getEntityId() });
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        Vector position = bone.getPosition();

        // keep the armor stand's stored location in sync with the bone.
        armorStand.getLocation().zero().add(position);

        // Only the cloud is teleported; the armor stand rides it and receives just metadata.
        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(position);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        // Teleports use the update ride offset rather than the spawn one.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setCustomName(String customName) {
        // A repeated equal name is skipped. A null cached name never short-circuits, so null is
        // forwarded every time.
        if (this.customName != null && this.customName.equals(customName))
            return;

        this.customName = customName;
        armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // No change check, so every call is passed to the armor stand and sent with the next
        // metadata update.
        this.customNameVisible = customNameVisible;
        armorStand.setCustomNameVisible(customNameVisible);
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
