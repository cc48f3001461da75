/*
 * Keeps a nametag on a model bone as a single invisible fake armor stand that exists only through
 * packets sent to players in range of the model's owning entity. The flag given at construction
 * decides whether update builds a calibrated position packet or a plain one. Name and visibility
 * setters only change the stand's local state; spawn and update are the methods that send its
 * metadata. Call initialize before update, which does nothing until then.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

import lombok.val;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

import org.bukkit.entity.Player;

public class NametagPointImplAC implements NametagPoint {

    private String customName;
    private boolean customNameVisible;
    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;
    private boolean isInitialized = false;
    /**
     * Chosen once in the constructor; picks which of the two position packet builders update uses.
     */
    private final boolean isC;

    /**
     * setBone runs before the stand is built so the range manager is set; the stand starts at the
     * bone's current position.
     */
    public NametagPointImplAC(ModelBone bone, boolean isC) {
        setBone(bone);

        this.isC = isC;
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(),
                bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Players who receive packets are those tracked by the range manager of the bone's model's
        // entity.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.armorStand.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(),
                this.bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        val c1 = this.armorStand.spawn();
        val c2 = this.armorStand.updateMeta(true);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), c1, c2);
    }

    @Override
    public void spawn(Player player) {
        val c1 = this.armorStand.spawn();
        val c2 = this.armorStand.updateMeta(true);
        NetworkUtils.send(player, c1, c2);
    }

    @Override
    public void despawn() {
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), new PacketPlayOutEntityDestroy(this.armorStand.getEntityId()));
    }

    @Override
    public void despawn(Player player) {
        NetworkUtils.send(player, new PacketPlayOutEntityDestroy(this.armorStand.getEntityId()));
    }

    @Override
    public void update() {
        if (!this.isInitialized) return;

        // With isC true the calibrated builder is used, otherwise the plain one; both take the
        // bone's current position.
        Packet c1 = isC ? this.armorStand.updatePositionCalibrated(bone.getPosition()) :
                this.armorStand.updatePosition(bone.getPosition());
        val c2 = this.armorStand.updateMeta(false);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), c1, c2);
    }

    @Override
    public void setCustomName(String customName) {
        if (this.customName != null && this.customName.equals(customName)) return;

        this.customName = customName;
        this.armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
        this.armorStand.setCustomNameVisible(customNameVisible);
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
        return this.armorStand;
    }

}
