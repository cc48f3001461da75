/*
 * Shows a model bone's nametag on an invisible fake armor stand that rides a fake area effect
 * cloud. setBone binds the bone and its range manager, and initialize places both fakes and
 * enables update. spawn sends the cloud with a protocol dependant offset, then its metadata, the
 * armor stand and a mount packet. update teleports the cloud and resends the armor stand's
 * metadata, which carries name changes made through setCustomName and setCustomNameVisible. The
 * name state is mirrored here and on the armor stand.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * {@link NametagPoint} that shows its name on an invisible armor stand, which itself rides an area effect cloud.
 * The cloud's spawn and teleport packets are sent with a protocol dependant riding offset.
 */
public class NametagPointImplB implements NametagPoint {

    private String customName;
    private boolean customNameVisible;

    private ModelBone bone;
    /**
     * Stays RangeManager.EMPTY until setBone runs, which the constructor does before building the
     * fakes.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    /**
     * Gates update until initialize has copied the bone position into both fakes.
     */
    private boolean isInitialized = false;

    public NametagPointImplB(ModelBone bone) {
        this.setBone(bone);
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    /**
     * Safe to repeat; each call re-places both fakes on the bone's current position.
     */
    @Override
    public void initialize() {
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        final PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        final PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        final PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn();
        final PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        // Seats only the armor stand on the cloud; this point has no other passengers.
        final PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // Only the cloud spawn gets the protocol dependant CLOUD_RIDE_OFFSET_SPAWN; the other four
        // packets follow in one send, with the mount last.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, mount);
    }

    @Override
    public void spawn(Player player) {
        // Same sequence as spawn(), sent to one player only.
        final PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        final PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        final PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn();
        final PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        final PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStandSpawn, armorStandMeta, mount);
    }

    @Override
    public void despawn() {
        // Removes the cloud and the armor stand together in one destroy packet.
        final PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        final PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Ticks before initialize send nothing.
        if (!isInitialized) return;

        final Vector position = bone.getPosition();
        // The armor stand's stored location is overwritten in place with the bone position, but it
        // gets no position packet, since it rides the cloud.
        armorStand.getLocation().zero().add(position);

        final PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(position);
        // Sent on every update, so name or visibility changes reach clients on the next tick after
        // the setter call.
        final PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(false);

        // The teleport uses CLOUD_RIDE_OFFSET_UPDATE, not the spawn offset.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudPosition, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandMeta);
    }

    @Override
    public void setCustomName(String customName) {
        // An equal non-null name returns early. A null stored name never matches, so the first
        // name, or a repeated null, is always passed to the armor stand.
        if (this.customName != null && this.customName.equals(customName)) return;
        this.customName = customName;
        armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // Forwarded on every call, without comparing to the old value.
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

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
