/*
 * Shows a nametag for a model bone through one invisible fake armor stand, sending packets to the
 * players the model's range manager reports in range. The constructor fixes isC, which chooses
 * between two position packets. initialize places the stand at the bone and enables update, which
 * then resends the position and metadata on each call. The name and visibility setters send no
 * packet themselves; they only change the stand, which the next spawn or update turns into
 * metadata.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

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
     * setBone runs before the armor stand exists, which works because it only sets bone and
     * rangeManager.
     */
    public NametagPointImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);
        this.isC = isC;
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(),
                bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.armorStand.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(), this.bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        // The spawn packet goes before the metadata packet so the metadata targets an entity the
        // client already has. spawn passes true to updateMeta, while update passes false.
        PacketPlayOutSpawnEntity spawn = this.armorStand.spawn();
        PacketPlayOutEntityMetadata meta = this.armorStand.updateMeta(true);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), spawn, meta);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawn = this.armorStand.spawn();
        PacketPlayOutEntityMetadata meta = this.armorStand.updateMeta(true);
        NetworkUtils.send(player, spawn, meta);
    }

    @Override
    public void despawn() {
        // Only the armor stand is destroyed. The name fields are kept for a later spawn.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(this.armorStand.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(this.armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Nothing is sent before initialize has placed the stand at the bone.
        if (!this.isInitialized)
            return;

        // When isC is true, updatePositionCalibrated is used; when it is false, updatePosition is
        // used. Either packet is sent together with the stand's metadata.
        Packet packet = this.isC ?
                this.armorStand.updatePositionCalibrated(this.bone.getPosition()) : this.armorStand.updatePosition(this.bone.getPosition());
        PacketPlayOutEntityMetadata meta = this.armorStand.updateMeta(false);

        NetworkUtils.send(this.rangeManager.getPlayerInRange(), packet, meta);
    }

    @Override
    public void setCustomName(String customName) {
        // A repeated name is skipped. The null check makes the first call always apply, and a null
        // after a non-null name also applies, since equals(null) is false.
        if (this.customName != null && this.customName.equals(customName))
            return;
        this.customName = customName;
        this.armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // There is no equality check here, so every call is passed on to the stand.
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
        return armorStand;
    }
}
