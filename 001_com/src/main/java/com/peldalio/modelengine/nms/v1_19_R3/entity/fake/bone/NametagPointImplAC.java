/*
 * Shows a nametag at a model bone with a single invisible fake armor stand whose custom name and
 * visibility are set through this class. setBone picks the range manager. initialize() places the
 * stand and enables update(). spawn() and despawn() send spawn with metadata, or destroy, packets.
 * Each update() sends a position packet and a metadata packet. The isC flag, fixed at
 * construction, chooses between the calibrated and plain position update.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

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
     * When true, update() uses updatePositionCalibrated; otherwise it uses updatePosition.
     */
    private final boolean isC;

    /**
     * setBone runs before the armor stand exists, so the range manager is available as soon as
     * construction ends.
     */
    public NametagPointImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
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
        // Until this runs, update() sends nothing.
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // Spawning passes true to updateMeta, while update() passes false.
        PacketPlayOutSpawnEntity entity = armorStand.spawn();
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), entity, metadata);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity entity = armorStand.spawn();
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);

        NetworkUtils.send(player, entity, metadata);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] { armorStand.getEntityId() });
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] { armorStand.getEntityId() });
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // Raw Packet type, because the two position methods are used interchangeably here.
        Packet packet = isC ? armorStand.updatePositionCalibrated(bone.getPosition()) : armorStand.updatePosition(bone.getPosition());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        // Metadata is sent on every update, so name or visibility changes made through the setters
        // reach players on the next update() call.
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet, metadata);
    }

    @Override
    public void setCustomName(String customName) {
        // An equal name returns early without touching the armor stand. A null cached name always
        // passes, so setting null twice forwards null both times.
        if (this.customName != null && this.customName.equals(customName))
            return;

        this.customName = customName;
        armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // Unlike setCustomName, there is no equality check, so every call is forwarded to the
        // armor stand.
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
