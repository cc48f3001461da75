/*
 * Shows a nametag as one invisible fake armor stand at a model bone, with no carrier entity. The
 * isC flag, fixed at construction, makes update send either a calibrated or a plain position
 * packet, followed by a metadata packet. Spawn sends the armor stand spawn and its metadata. The
 * name setters send no packet here, because the spawn and update methods build the metadata.
 * Update does nothing until initialize has run.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
     * Chooses the position packet used in update for the whole life of this object.
     */
    private final boolean isC;

    public NametagPointImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        this.isC = isC;

        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Taken from the bone's modeled entity, so a new bone also changes the set of recipient
        // players.
        rangeManager = this.bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Moves the armor stand to the bone's current position, which may differ from its position
        // at construction.
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn();
        PacketPlayOutEntityMetadata rideMetaArmorStand = armorStand.updateMeta(true);
        NetworkUtils.send(rangeManager.getPlayerInRange(), spawnArmorStand, rideMetaArmorStand);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn();
        PacketPlayOutEntityMetadata rideMetaArmorStand = armorStand.updateMeta(true);
        NetworkUtils.send(player, spawnArmorStand, rideMetaArmorStand);
    }

    @Override
    public void despawn() {
        // Destroys only the armor stand id, because no other entity exists here.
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
        if (!isInitialized) return;

        // A calibrated position packet when isC is true, otherwise a plain position packet. Both
        // take the bone's current position.
        Packet move = isC ? armorStand.updatePositionCalibrated(bone.getPosition()) : armorStand.updatePosition(bone.getPosition());
        // Metadata is resent on every update, so name changes reach in-range players on the next
        // update.
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                move, meta);
    }

    @Override
    public void setCustomName(String name) {
        // Skips the work when the name is unchanged. If "Bob" is set, setting "Bob" again returns
        // early. A null current name always falls through, even when the new name is also null.
        if (customName != null && customName.equals(name)) return;

        customName = name;
        armorStand.setCustomName(name);
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        // Unlike the name, this is applied again even when the flag is unchanged.
        customNameVisible = flag;
        armorStand.setCustomNameVisible(flag);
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
