/*
 * Shows a nametag at a model bone through one invisible fake armor stand, with no carrier entity,
 * so its position is set by packets sent straight to the armor stand. The isC flag, fixed at
 * construction, chooses between the calibrated and the plain position update in update. Name and
 * visibility are cached here and pushed into the armor stand, and reach players through the
 * metadata packet that spawn and update build. initialize must run before update sends anything.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;

public class NametagPointImplAC implements NametagPoint {

    private String customName;
    private boolean customNameVisible;

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;

    private boolean isInitialized = false;
    private final boolean isC;

    /**
     * setBone runs before the armor stand is built, so the bone and range manager are in place
     * first.
     */
    public NametagPointImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);
        this.isC = isC;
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
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // Unlike the mount point, the armor stand is spawned without a yaw, since a nametag has no
        // facing to match.
        PacketPlayOutSpawnEntity spawnPacket = armorStand.spawn();
        PacketPlayOutEntityMetadata armorstandMetaPacket = armorStand.updateMeta(true);
        NetworkUtils.send(rangeManager.getPlayerInRange(), spawnPacket, armorstandMetaPacket);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnPacket = armorStand.spawn();
        PacketPlayOutEntityMetadata armorstandMetaPacket = armorStand.updateMeta(true);
        NetworkUtils.send(player, spawnPacket, armorstandMetaPacket);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(new int[] {armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroyPacket);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(new int[] {armorStand.getEntityId()});
        NetworkUtils.send(player, destroyPacket);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // Declared as the common Packet type so the result of either branch fits; isC selects the
        // calibrated variant.
        Packet positionPacket = isC
                ? armorStand.updatePositionCalibrated(bone.getPosition())
                : armorStand.updatePosition(bone.getPosition());

        // Metadata is sent on every update, so a name or visibility change reaches viewers on the
        // next tick without a respawn.
        PacketPlayOutEntityMetadata metaPacket = armorStand.updateMeta(false);
        NetworkUtils.send(rangeManager.getPlayerInRange(), positionPacket, metaPacket);
    }

    @Override
    public void setCustomName(String customName) {
        // An unchanged name returns early and leaves the armor stand untouched; for example "Boss"
        // followed by "Boss" stops here. A null current name never matches, so repeated null calls
        // all reach the armor stand.
        if (this.customName != null && this.customName.equals(customName))
            return;

        this.customName = customName;
        armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // No equality check: each call is forwarded to the armor stand.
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

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
