/*
 * Shows a nametag for a model bone as an invisible fake armor stand riding a fake area effect
 * cloud. The constructor and setBone capture the bone and its modeled entity's range manager;
 * initialize moves both fakes to the bone and enables update. The spawn methods send the cloud's
 * spawn through the protocol-dependent sender, then the metadata, the armor stand's spawn and the
 * mount packet that seats the stand on the cloud. Each update teleports only the cloud and resends
 * the stand's metadata, so name and visibility changes, cached here and forwarded to the stand,
 * reach clients.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class NametagPointImplB implements NametagPoint {

    private String customName;
    private boolean customNameVisible;
    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    /**
     * Gates update(); false until initialize() runs.
     */
    private boolean isInitialized = false;

    /**
     * Both fakes start at the bone's position at construction time; initialize() moves them again.
     */
    public NametagPointImplB(ModelBone bone) {
        this.setBone(bone);
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Read again on each bone change, so later packets go to players in range of the new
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
        // All packets are built before sending; the mount packet seats the armor stand, by id, on
        // the cloud.
        PacketPlayOutSpawnEntity cloudSp = cloud.spawn();
        PacketPlayOutEntityMetadata cloudSm = cloud.meta();
        PacketPlayOutSpawnEntity armorSp = armorStand.spawn();
        PacketPlayOutEntityMetadata armorSm = armorStand.updateMeta(true);
        PacketPlayOutMount cloudPm = cloud.addPassengers(armorStand.getEntityId());
        // The cloud spawn is sent alone with the spawn offset constant; the mount packet goes
        // last, after both spawns, so both ids exist on the client.
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), this.cloud, cloudSp, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), cloudSm, armorSp, armorSm, cloudPm);
    }

    @Override
    public void spawn(Player player) {
        // Same sequence as spawn(), sent only to the given player.
        PacketPlayOutSpawnEntity cloudSp = cloud.spawn();
        PacketPlayOutEntityMetadata cloudSm = cloud.meta();
        PacketPlayOutSpawnEntity armorSp = armorStand.spawn();
        PacketPlayOutEntityMetadata armorSm = armorStand.updateMeta(true);
        PacketPlayOutMount cloudPm = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.sendProtocolDependant(player, this.cloud, cloudSp, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudSm, armorSp, armorSm, cloudPm);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the armor stand.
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
        if (!this.isInitialized) return;
        Vector vec = bone.getPosition();
        // Overwrites the stand's stored location with the bone position without a teleport packet;
        // the stand's on-screen position comes from riding the cloud.
        armorStand.getLocation().zero().add(vec);
        PacketPlayOutEntityTeleport tp = this.cloud.updatePosition(vec);
        PacketPlayOutEntityMetadata armorSm = this.armorStand.updateMeta(false);
        // The cloud teleport uses the update offset constant, not the spawn one.
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), this.cloud, tp, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        // Metadata is sent every update, so name and visibility changes reach clients here.
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), armorSm);
    }

    @Override
    public void setCustomName(String customName) {
        // An unchanged name is skipped, e.g. "Boss" set twice; when no name is stored yet, any
        // value, null included, is stored and forwarded.
        if (this.customName != null && this.customName.equals(customName)) return;
        this.customName = customName;
        this.armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        // Forwarded each call with no equality check.
        this.customNameVisible = visible;
        this.armorStand.setCustomNameVisible(visible);
    }

    @Override
    public String getCustomName() {
        return this.customName;
    }

    @Override
    public boolean isCustomNameVisible() {
        return this.customNameVisible;
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
