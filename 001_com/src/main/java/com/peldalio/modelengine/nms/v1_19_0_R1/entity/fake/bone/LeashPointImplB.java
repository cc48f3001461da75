/*
 * Gives a model bone a leash point built from two fake entities, sent to players as packets. A
 * fake slime is leashed to a holder entity id and rides a fake area effect cloud, and only the
 * cloud is teleported to follow the bone. The constructor builds both at the bone's position, and
 * initialize moves them there again and enables update. spawn sends both entities, the mount and
 * the leash, and setHolder resends the leash when the holder id changes. All sends go to the
 * players the bone's range manager reports.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
     * Holder entity id; 0 until setHolder sets another, and sent with each spawn.
     */
    private int holder;

    /**
     * False until initialize runs; update returns at once while it is false.
     */
    private boolean isInitialized = false;

    public LeashPointImplB(ModelBone bone) {
        setBone(bone);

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
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // Every packet is built before any is sent, reading the current holder id for the leash.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        // The cloud spawn goes first through sendProtocolDependant with the spawn ride offset.
        // Metadata, the slime, the mount seating it on the cloud and the leash then follow in one
        // send, so each packet names an entity already sent.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                cloudSpawn,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudMeta,
                slimeSpawn,
                slimeMeta,
                mount,
                leash
        );
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        // Same packets and order as the spawn for all players in range, but only for this player.
        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, slimeSpawn, slimeMeta, mount, leash);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud id and the slime id.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), slime.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), slime.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized) {
            return;
        }

        // The bone position is read once and used for both the slime's stored location and the
        // cloud teleport.
        Vector position = bone.getPosition();
        // Only the slime's local location is reset in place; no packet is sent for it, since it
        // rides the cloud.
        slime.getLocation().zero().add(position);

        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(position);
        // The teleport uses the update ride offset, not the spawn one.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
    }

    @Override
    public int getLeashId() {
        // The slime's id, not the cloud's, is the leash id, since the leash packet is built on the
        // slime.
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // Equal holder ids return early, so the attach packet goes out only on a change.
        if (this.holder == holder) {
            return;
        }

        this.holder = holder;

        PacketPlayOutAttachEntity entity = slime.leash(holder);
        NetworkUtils.send(rangeManager.getPlayerInRange(), entity);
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
