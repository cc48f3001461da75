/*
 * Shows a name at a model bone through one invisible client-side armor stand sent to players in
 * range. The constructor binds the bone and its range manager, initialize() moves the stand to the
 * bone and unlocks update(), and each update() sends a position packet and the stand's metadata.
 * The name and visibility setters change only the stand's state and send no packet themselves.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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
     * Fixed at construction: true makes update() use updatePositionCalibrated, false uses
     * updatePosition.
     */
    private final boolean isC;

    public NametagPointImplAC(ModelBone bone, boolean isC) {
        // Runs before the stand is built so the range manager comes from the bone's modeled
        // entity; a null bone fails here.
        this.setBone(bone);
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
        // The stand is spawned without a yaw argument and nothing is mounted, so spawn and
        // metadata are the only packets.
        PacketPlayOutSpawnEntity spawn = armorStand.spawn();
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                spawn, metadata);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn();
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);

        NetworkUtils.send(player, spawn, metadata);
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
        // Sends nothing until initialize() has run.
        if (!isInitialized)
            return;
        Packet<?> position = isC ? armorStand.updatePositionCalibrated(bone.getPosition()) : armorStand.updatePosition(bone.getPosition());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        // Position and metadata go out in one send to the players in range at this moment.
        NetworkUtils.send(rangeManager.getPlayerInRange(), position, metadata);
    }

    @Override
    public void setCustomName(String customName) {
        // Skips only when an equal non-null name is stored: setting "A" twice forwards it once,
        // while setting null when null is stored still reaches the stand.
        if (this.customName != null && this.customName.equals(customName))
            return;
        this.customName = customName;
        armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // No equality check here, so every call is forwarded to the stand.
        this.customNameVisible = customNameVisible;
        armorStand.setCustomNameVisible(customNameVisible);
    }

    @Override
    public String getCustomName() {
        // Null until setCustomName has been called.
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
