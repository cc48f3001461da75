/*
 * Shows a nametag at a model bone with an invisible fake armor stand that rides a fake area effect
 * cloud, the same carrier setup as the mount point but with no passengers. setBone picks the range
 * manager that chooses the receiving players, and initialize places both fakes and unlocks update.
 * update teleports the cloud, updates only the armor stand's server-side location, and resends its
 * metadata so name changes reach viewers. Name and visibility are cached here and pushed into the
 * armor stand.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class NametagPointImplB implements NametagPoint {

    private String customName;
    private boolean customNameVisible;

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private boolean isInitialized = false;

    /**
     * setBone runs first, so the bone and range manager are set before either fake is built from
     * the bone position.
     */
    public NametagPointImplB(ModelBone bone) {
        this.setBone(bone);
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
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
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnPacket = cloud.spawn();
        PacketPlayOutEntityMetadata metaPacket = cloud.meta();
        // Spawned without a yaw, since only the name needs to show.
        PacketPlayOutSpawnEntity armorstandSpawnPacket = armorStand.spawn();
        PacketPlayOutEntityMetadata armorstandMetaPacket = armorStand.updateMeta(true);

        // Mounts the armor stand on the cloud so the client moves the nametag with the cloud's
        // teleports.
        PacketPlayOutMount mountPacket = cloud.addPassengers(armorStand.getEntityId());

        // The cloud spawn is sent first through the protocol-dependent path with the spawn offset
        // constant, because the metadata and mount packets that follow refer to its entity id.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnPacket, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), metaPacket, armorstandSpawnPacket, armorstandMetaPacket, mountPacket);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnPacket = cloud.spawn();
        PacketPlayOutEntityMetadata metaPacket = cloud.meta();
        PacketPlayOutSpawnEntity armorstandSpawnPacket = armorStand.spawn();
        PacketPlayOutEntityMetadata armorstandMetaPacket = armorStand.updateMeta(true);

        PacketPlayOutMount mountPacket = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, spawnPacket, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, metaPacket, armorstandSpawnPacket, armorstandMetaPacket, mountPacket);
    }

    @Override
    public void despawn() {
        // A single destroy packet removes the cloud and the armor stand together.
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(new int[] {cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroyPacket);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(new int[] {cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(player, destroyPacket);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        Vector position = bone.getPosition();
        // Overwrites the armor stand's stored location in place without sending it a movement
        // packet; it rides the cloud, which is teleported next.
        armorStand.getLocation().zero().add(position);

        PacketPlayOutEntityTeleport teleportPacket = cloud.updatePosition(position);
        // Metadata is resent on every update so a name or visibility change reaches viewers
        // without a respawn.
        PacketPlayOutEntityMetadata armorstandMetaPacket = armorStand.updateMeta(false);
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleportPacket, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorstandMetaPacket);
    }

    @Override
    public void setCustomName(String customName) {
        // An unchanged name returns early; for example "Boss" twice calls the armor stand once. A
        // null current name never matches, so repeated null calls all reach the armor stand.
        if (this.customName != null && this.customName.equals(customName))
            return;

        this.customName = customName;
        armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // No equality check: each call is forwarded to the armor stand.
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
