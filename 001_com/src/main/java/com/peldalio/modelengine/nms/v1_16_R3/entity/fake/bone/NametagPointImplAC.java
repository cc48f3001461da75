/*
 * Shows a nametag for a model bone as one invisible fake armor stand, with no cloud underneath.
 * The constructor and setBone capture the bone and its modeled entity's range manager, and
 * initialize places the stand and enables update. Spawn and despawn send the stand's packets to
 * players in range or to one player. Each update sends a position packet, chosen by the isC flag,
 * and the stand's metadata. Name and visibility are cached here and forwarded to the stand, so
 * they reach clients with the next metadata packet.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;

public class NametagPointImplAC implements NametagPoint {

    private String customName;
    private boolean customNameVisible;
    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;
    private boolean isInitialized = false;
    /**
     * Fixed at construction; true makes update() use the calibrated position packet, false the
     * plain one.
     */
    private final boolean isC;

    public NametagPointImplAC(ModelBone bone, boolean isC) {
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
        // Spawned without a yaw argument, unlike the mount point's armor stand.
        PacketPlayOutSpawnEntity armorSp = this.armorStand.spawn();
        PacketPlayOutEntityMetadata armorSm = this.armorStand.updateMeta(true);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), armorSp, armorSm);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity armorSp = this.armorStand.spawn();
        PacketPlayOutEntityMetadata armorSm = this.armorStand.updateMeta(true);
        NetworkUtils.send(player, armorSp, armorSm);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(this.armorStand.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(this.armorStand.getEntityId());
        NetworkUtils.send(player, packet);
    }

    @Override
    public void update() {
        // Before initialize() nothing is sent.
        if (!this.isInitialized) return;
        // Typed as raw Packet because either position method may be chosen, and only the shared
        // type is needed here.
        Packet tp = this.isC ? this.armorStand.updatePositionCalibrated(bone.getPosition()) : this.armorStand.updatePosition(bone.getPosition());
        // Built on every update, so a name or visibility change made between updates is sent here.
        PacketPlayOutEntityMetadata armorSm = this.armorStand.updateMeta(false);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), tp, armorSm);
    }

    @Override
    public void setCustomName(String customName) {
        // Skips an unchanged name: setting "Boss" twice changes nothing the second time; a first
        // call with null gets past this check because the stored name is null.
        if (this.customName != null && this.customName.equals(customName)) return;
        this.customName = customName;
        this.armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        // No equality check; the value is forwarded to the stand every time.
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

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
