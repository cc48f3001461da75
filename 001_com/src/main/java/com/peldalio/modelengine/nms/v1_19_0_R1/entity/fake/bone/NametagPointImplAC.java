/*
 * Shows a model bone's nametag on one invisible fake armor stand, seen by players in the bone's
 * range. The name and its visibility are stored here and pushed onto the armor stand; clients
 * receive them in the metadata packet sent by the next spawn or update. The isC flag, fixed at
 * construction, decides whether update sends a calibrated or a plain position packet. update does
 * nothing until initialize has placed the armor stand at the bone.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;

public class NametagPointImplAC implements NametagPoint {

    private String customName;
    private boolean customNameVisible;

    private ModelBone bone;
    /**
     * Starts as RangeManager.EMPTY until setBone, called first by the constructor, replaces it.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;
    private boolean isInitialized = false;

    /**
     * When true, update uses updatePositionCalibrated instead of updatePosition.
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
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    /**
     * Places the armor stand on the bone's position and lets update start sending packets.
     */
    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // Spawned without a yaw argument. spawn sends metadata from updateMeta(true), while update
        // uses updateMeta(false).
        final PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn();
        final PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandSpawn, armorStandMeta);
    }

    @Override
    public void spawn(Player player) {
        final PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn();
        final PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);

        NetworkUtils.send(player, armorStandSpawn, armorStandMeta);
    }

    @Override
    public void despawn() {
        // Only the one armor stand id is destroyed; the stored name and visibility are kept for a
        // later spawn.
        final PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        final PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized) return;

        // Typed as Packet<?> because the two branches may build different packet classes. Position
        // and metadata go out together each tick.
        final Packet<?> armorStandPosition = isC ? armorStand.updatePositionCalibrated(bone.getPosition()) :
                armorStand.updatePosition(bone.getPosition());
        final PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(false);

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandPosition, armorStandMeta);
    }

    @Override
    public void setCustomName(String customName) {
        // Skips an unchanged non-null name, for example "Bob" set twice. A null stored name never
        // matches, so the first call and repeated null names always reach the armor stand.
        if (this.customName != null && this.customName.equals(customName)) return;
        this.customName = customName;
        armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // No equality check here; every call is forwarded to the armor stand.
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
