/*
 * Shows a nametag for a model bone as an invisible fake armor stand riding a fake area effect
 * cloud, so moving the cloud carries the name along. The custom name and its visibility are held
 * here and written into the armor stand. spawn sends the cloud, both metadata packets, the armor
 * stand and the mount that links them, either to players in range of the bone's modeled entity or
 * to one player. despawn destroys both ids together. After initialize, update teleports the cloud
 * and refreshes the armor stand's metadata.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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

    /**
     * The cloud is the only entity that update teleports; the armor stand follows it as its
     * passenger.
     */
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    /**
     * Until initialize runs, update returns without sending anything.
     */
    private boolean isInitialized = false;

    public NametagPointImplB(ModelBone bone) {
        // Both entities start at the bone's position as it is at construction; initialize copies
        // the then-current position again.
        this.setBone(bone);
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        // Later packets target the players in range of the new bone's modeled entity. Entities
        // already spawned are not moved or resent here.
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata updateCloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn();
        PacketPlayOutEntityMetadata updateArmorStandMeta = armorStand.updateMeta(true);
        // This mount packet puts the armor stand on the cloud and is listed after both spawns in
        // the send batch. No other passengers are mounted.
        PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());

        // The cloud spawn is sent alone through sendProtocolDependant with
        // CLOUD_RIDE_OFFSET_SPAWN, before the batch that mounts onto it.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), updateCloudMeta, spawnArmorStand, updateArmorStandMeta, cloudMount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata updateCloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn();
        PacketPlayOutEntityMetadata updateArmorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount cloudMount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, updateCloudMeta, spawnArmorStand, updateArmorStandMeta, cloudMount);
    }

    @Override
    public void despawn() {
        // A single destroy packet removes both the cloud and the armor stand. The name fields stay
        // set in this object.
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
        if (!isInitialized)
            return;

        Vector position = bone.getPosition();
        // The armor stand rides the cloud, so only its stored location is synced here
        armorStand.getLocation().zero().add(position);
        PacketPlayOutEntityTeleport updateCloudPosition = cloud.updatePosition(position);
        // The armor stand gets a metadata packet rather than a yaw or position update; its
        // position changes only through the cloud.
        PacketPlayOutEntityMetadata updateArmorStandMeta = armorStand.updateMeta(false);

        // The cloud teleport goes through the protocol-dependent path with
        // CLOUD_RIDE_OFFSET_UPDATE; the metadata follows in a plain send.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), updateCloudPosition, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), updateArmorStandMeta);
    }

    @Override
    public void setCustomName(String customName) {
        // Unchanged names are skipped. A null stored name always falls through, and passing null
        // over a stored "B" clears both fields, because "B".equals(null) is false.
        if (this.customName != null && this.customName.equals(customName))
            return;
        this.customName = customName;
        armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // No equality check, so every call writes the flag through to the armor stand.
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
