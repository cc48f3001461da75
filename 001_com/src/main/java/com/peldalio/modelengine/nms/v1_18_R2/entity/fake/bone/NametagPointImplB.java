/*
 * Shows a name at a model bone through an invisible armor stand riding a client-side area effect
 * cloud, sent to players in range. The constructor binds the bone and its range manager and builds
 * both entities at the bone. initialize() moves them to the bone's current position and unlocks
 * update(). Spawning sends the cloud first through the protocol-dependent path, then the remaining
 * packets. update() moves the cloud while sending only metadata for the stand. The name and
 * visibility setters change the stand's state and send nothing themselves.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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

    public NametagPointImplB(ModelBone bone) {
        // Runs first so the range manager comes from the bone's modeled entity and replaces EMPTY;
        // a null bone fails here.
        this.setBone(bone);

        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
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
        // Both get the same point, because the stand is carried by the cloud once mounted.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // All packets are built first, and the mount that seats the stand on the cloud is sent
        // last, after both spawns. The stand spawns without a yaw argument, and update() sends no
        // yaw for it either.
        PacketPlayOutSpawnEntity spawn = cloud.spawn();
        PacketPlayOutEntityMetadata metadata = cloud.meta();
        PacketPlayOutSpawnEntity stand = armorStand.spawn();
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                spawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(),
                metadata, stand, standMeta, mount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawn = cloud.spawn();
        PacketPlayOutEntityMetadata metadata = cloud.meta();
        PacketPlayOutSpawnEntity stand = armorStand.spawn();
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, spawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, metadata, stand, standMeta, mount);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Sends nothing until initialize() has run.
        if (!isInitialized)
            return;

        Vector position = bone.getPosition();
        // Sets the stand's stored location vector in place to the bone position, but no position
        // packet is sent for it, since it moves with the cloud it rides.
        armorStand.getLocation().zero().add(position);
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(position);
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(false);

        // Only the cloud teleport uses the protocol-dependent path with the update offset; the
        // stand's metadata goes through the plain send.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudPosition, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), standMeta);
    }

    @Override
    public void setCustomName(String customName) {
        // Skips only when an equal non-null name is already stored; a call with null while null is
        // stored still reaches the stand.
        if (this.customName != null && this.customName.equals(customName))
            return;
        this.customName = customName;
        armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // Stored and forwarded on every call, even when the value is unchanged.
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
