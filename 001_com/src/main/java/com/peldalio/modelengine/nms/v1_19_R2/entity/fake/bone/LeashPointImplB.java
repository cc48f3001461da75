/*
 * Shows a leash anchor on a bone as a fake slime that rides a fake area effect cloud, with the
 * slime leashed to a holder entity id. spawn sends both spawns and metadata, the mount of the
 * slime onto the cloud, and the leash attach. update teleports only the cloud, with a
 * protocol-dependent ride offset, and keeps the slime's stored location in step without sending a
 * packet for it. setHolder re-attaches the leash for in-range players and skips repeated ids.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class LeashPointImplB implements LeashPoint {

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeSlime slime;
    /**
     * This is the leash holder's entity id; it is 0 until setHolder changes it, and spawn reuses
     * it.
     */
    private int holder;

    /**
     * This stays false until initialize runs, and update does nothing before then.
     */
    private boolean isInitialized = false;

    public LeashPointImplB(ModelBone bone) {
        this.setBone(bone);

        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        slime = new FakeSlime(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        slime.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity pSpawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata pMetaCloud = cloud.meta();

        PacketPlayOutSpawnEntity pSpawnSlime = slime.spawn();
        PacketPlayOutEntityMetadata pMetaSlime = slime.meta();

        // The cloud's passenger list carries the slime, so the slime follows every cloud teleport.
        PacketPlayOutMount pMountCloud = cloud.addPassengers(slime.getEntityId());

        // The attach packet comes last in the send order, after both entities are spawned and
        // mounted.
        PacketPlayOutAttachEntity pAttach = slime.leash(holder);

        // Only the cloud spawn uses sendProtocolDependant with the spawn ride offset; the other
        // packets use a plain send.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), pSpawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), pMetaCloud, pSpawnSlime, pMetaSlime, pMountCloud, pAttach);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity pSpawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata pMetaCloud = cloud.meta();

        PacketPlayOutSpawnEntity pSpawnSlime = slime.spawn();
        PacketPlayOutEntityMetadata pMetaSlime = slime.meta();

        PacketPlayOutMount pMountCloud = cloud.addPassengers(slime.getEntityId());

        PacketPlayOutAttachEntity pAttach = slime.leash(holder);

        NetworkUtils.sendProtocolDependant(player, pSpawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, pMetaCloud, pSpawnSlime, pMetaSlime, pMountCloud, pAttach);
    }

    @Override
    public void despawn() {
        // A single destroy packet removes both the cloud and the slime.
        PacketPlayOutEntityDestroy pDespawnCloud = new PacketPlayOutEntityDestroy(cloud.getEntityId(), slime.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), pDespawnCloud);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy pDespawnCloud = new PacketPlayOutEntityDestroy(cloud.getEntityId(), slime.getEntityId());
        NetworkUtils.send(player, pDespawnCloud);
    }

    @Override
    public void update() {
        if (!isInitialized) return;

        Vector position = bone.getPosition();
        // The slime's stored location is overwritten in place with the bone position, but no
        // packet is sent for it, since it moves as the cloud's passenger.
        slime.getLocation().zero().add(position);

        // The cloud is teleported without yaw and sent with the update ride offset, unlike the
        // spawn offset used in spawn.
        PacketPlayOutEntityTeleport pTp = cloud.updatePosition(position);
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), pTp, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
    }

    @Override
    public int getLeashId() {
        // The slime, not the cloud, is the entity whose id serves as the leash id.
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int entityId) {

        // Calls with the current id send nothing, including setHolder(0) before any holder is set.
        if (this.holder == entityId) return;
        this.holder = entityId;

        PacketPlayOutAttachEntity pAttach = slime.leash(entityId);
        NetworkUtils.send(rangeManager.getPlayerInRange(), pAttach);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeSlime getSlime() {
        return slime;
    }

    @Override
    public int getHolder() {
        return holder;
    }
}
