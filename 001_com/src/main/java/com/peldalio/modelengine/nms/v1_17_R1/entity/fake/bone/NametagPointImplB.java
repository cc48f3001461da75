/*
 * Shows a bone's nametag on an invisible armor stand that rides an area effect cloud, using the
 * same cloud-and-stand pairing as the mount point but with no passengers. The constructor and
 * setBone bind the bone and the range manager of its modeled entity. initialize places both
 * helpers at the bone and unlocks update. Spawning sends the cloud through the protocol-dependent
 * path with the spawn offset, then cloud metadata, stand spawn, full stand metadata and the mount
 * that seats the stand on the cloud. Each update moves only the cloud and resends the stand's
 * metadata, which is how name changes reach players.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import lombok.val;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

import org.bukkit.entity.Player;

import static com.peldalio.modelengine.nms.v1_17_R1.PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN;
import static com.peldalio.modelengine.nms.v1_17_R1.PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE;

public class NametagPointImplB implements NametagPoint {

    /**
     * The cloud is the entity that gets moved, while the stand holding the name rides it.
     */
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private String customName;
    private boolean customNameVisible;
    private boolean isInitialized = false;

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    public NametagPointImplB(ModelBone bone) {
        // setBone runs before the helpers are built, so the range manager is ready for the first
        // send.
        setBone(bone);
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // The stand is invisible, so only its custom name shows; the cloud is not changed here.
        armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Resyncs both helpers in case the bone moved after construction.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        val spawnCloud = cloud.spawn();
        val cloudMeta = cloud.meta();
        // The stand spawns without a yaw argument, since a nametag needs no facing.
        val spawnStand = armorStand.spawn();
        val armorStandMeta = armorStand.updateMeta(true);
        // This mount is what makes the stand follow the cloud in later updates.
        val cloudMount = cloud.addPassengers(armorStand.getEntityId());

        // The cloud spawn is sent first, so the batch below can refer to its id.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnCloud, CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, spawnStand, armorStandMeta, cloudMount);
    }

    @Override
    public void spawn(Player player) {
        val spawnCloud = cloud.spawn();
        val cloudMeta = cloud.meta();
        val spawnStand = armorStand.spawn();
        val armorStandMeta = armorStand.updateMeta(true);
        val cloudMount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, spawnCloud, CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, spawnStand, armorStandMeta, cloudMount);
    }

    @Override
    public void despawn() {
        // One packet destroys both ids; stored name and visibility stay, so a later spawn shows
        // them again.
        val destroy = new PacketPlayOutEntityDestroy(new int[]{
                cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        val destroy = new PacketPlayOutEntityDestroy(new int[]{
                cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        val pos = bone.getPosition();
        // The armor stand rides the cloud, so only its cached location is moved
        armorStand.getLocation().zero().add(pos);
        // Only the cloud is moved over the network, with the update-time ride offset.
        val cloudPos = cloud.updatePosition(pos);
        // The metadata is sent on every update in place of a yaw packet, so a changed name or
        // visibility reaches players on the next call.
        val armorStandMeta = armorStand.updateMeta(false);

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudPos, CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandMeta);
    }

    @Override
    public void setCustomName(String customName) {
        // An unchanged non-null name returns early; a null stored name never matches, so the value
        // is passed on.
        if (this.customName != null && this.customName.equals(customName))
            return;

        this.customName = customName;
        armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // Always forwarded, even when unchanged.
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
