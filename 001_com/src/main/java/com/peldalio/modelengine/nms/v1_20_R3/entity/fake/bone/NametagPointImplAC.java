/*
 * Shows a nametag for a model bone as one invisible fake armor stand. Its custom name and
 * visibility are set through this class and pushed to players in range of the bone's modeled
 * entity. spawn and despawn send the armor stand's spawn-plus-metadata packets or its destroy
 * packet, either to all players in range or to one player. Once initialize has run, each update
 * sends a position packet and a metadata packet.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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
    /**
     * Fixed at construction. When true, update builds its position packet with
     * updatePositionCalibrated instead of updatePosition.
     */
    private final boolean isC;

    public NametagPointImplAC(ModelBone bone, boolean isC) {
        // setBone touches only bone and rangeManager, so calling it before the armor stand is
        // created works.
        this.setBone(bone);
        this.isC = isC;
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        // Later packets target the new bone's modeled entity's players in range. The spawned armor
        // stand is not moved or resent here.
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // The armor stand spawns without a yaw and rides nothing, so no cloud or mount packets are
        // needed.
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn();
        PacketPlayOutEntityMetadata updateArmorStandMeta = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawnArmorStand, updateArmorStandMeta);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn();
        PacketPlayOutEntityMetadata updateArmorStandMeta = armorStand.updateMeta(true);

        NetworkUtils.send(player, spawnArmorStand, updateArmorStandMeta);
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
        // Without initialize, no position or metadata is ever sent.
        if (!isInitialized)
            return;

        // Position and metadata are sent on each call, whether or not the bone moved.
        Packet<?> armorStandUpdatePosition = isC ? armorStand.updatePositionCalibrated(bone.getPosition()) : armorStand.updatePosition(bone.getPosition());
        PacketPlayOutEntityMetadata updateArmorStandMeta = armorStand.updateMeta(false);

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandUpdatePosition, updateArmorStandMeta);
    }

    @Override
    public void setCustomName(String customName) {
        // Skips the write when the name is unchanged. A null stored name always falls through.
        // Passing null over a stored name clears it: with stored "A" and new null,
        // "A".equals(null) is false, so both fields become null.
        if (this.customName != null && this.customName.equals(customName))
            return;
        this.customName = customName;
        armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // Unlike setCustomName there is no equality check, so the flag is always written through
        // to the armor stand.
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
