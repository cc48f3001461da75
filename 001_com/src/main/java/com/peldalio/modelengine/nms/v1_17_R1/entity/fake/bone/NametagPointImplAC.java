/*
 * Shows a bone's nametag with one invisible armor stand and no cloud, placed directly at the
 * bone's position. The constructor and setBone bind the bone and the range manager of its modeled
 * entity; initialize moves the stand to the bone and unlocks update. isC picks calibrated or plain
 * position packets in update. setCustomName and setCustomNameVisible only change the stand's
 * state, and players get the change through the metadata packet that spawn or update builds.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import lombok.val;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

import org.bukkit.entity.Player;

public class NametagPointImplAC implements NametagPoint {

    private final FakeArmorStand armorStand;
    // Selects calibrated position updates instead of plain ones
    private final boolean isC;

    private String customName;
    private boolean customNameVisible;
    /**
     * update returns early until initialize sets this.
     */
    private boolean isInitialized = false;

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    public NametagPointImplAC(ModelBone bone, boolean isC) {
        // setBone runs first so the range manager is bound before the stand is built.
        setBone(bone);
        this.isC = isC;
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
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
        val spawn = armorStand.spawn();
        // Full metadata (true) goes with the spawn, so the name and visibility arrive with the
        // entity.
        val meta = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawn, meta);
    }

    @Override
    public void spawn(Player player) {
        val spawn = armorStand.spawn();
        val meta = armorStand.updateMeta(true);

        NetworkUtils.send(player, spawn, meta);
    }

    @Override
    public void despawn() {
        val destroy = new PacketPlayOutEntityDestroy(new int[]{
                armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        val destroy = new PacketPlayOutEntityDestroy(new int[]{
                armorStand.getEntityId()});
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // Both variants take the current bone position; isC is fixed at construction, so one
        // instance always uses the same kind.
        Packet pos = isC ? armorStand.updatePositionCalibrated(bone.getPosition()) : armorStand.updatePosition(bone.getPosition());
        // Metadata goes out with each position update, so it carries any name change made since
        // the previous call.
        val meta = armorStand.updateMeta(false);

        NetworkUtils.send(rangeManager.getPlayerInRange(), pos, meta);
    }

    @Override
    public void setCustomName(String customName) {
        // An unchanged name returns early, but while the stored name is null the check never
        // matches, so a null after a null still reaches the stand.
        if (this.customName != null && this.customName.equals(customName))
            return;

        this.customName = customName;
        armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // No equality check, so the value is always forwarded to the stand.
        this.customNameVisible = customNameVisible;
        armorStand.setCustomNameVisible(customNameVisible);
    }

    @Override
    public String getCustomName() {
        // Returns the last stored name, which is null until setCustomName is called.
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
