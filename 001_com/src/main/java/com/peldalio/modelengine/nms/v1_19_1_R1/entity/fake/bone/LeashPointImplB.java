/*
 * Marks a leash end at a bone with a fake slime riding a fake area effect cloud, and the slime's
 * leash is attached to a holder entity id. Both entities start at the bone's position.
 * initialize() re-copies that position and turns on update(). spawn() sends both spawns and their
 * metadata, then the mount that seats the slime on the cloud, then the leash attach. Each update()
 * teleports only the cloud, and the riding slime follows it. setHolder re-sends the attach only
 * when the id changes, and the bone's range manager decides the recipients.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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
     * Defaults to 0 until setHolder is called, and spawn uses it as it is.
     */
    private int holder;

    /**
     * update() returns at once until initialize() sets this.
     */
    private boolean isInitialized = false;

    public LeashPointImplB(ModelBone bone) {
        this.setBone(bone);
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // Both entities are created at the same bone position, so the slime starts where the cloud
        // is.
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
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();

        // Makes the slime a passenger of the cloud. It is built before the leash packet and sent
        // ahead of it.
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        // The cloud spawn takes the protocol-dependent path with the spawn offset constant and is
        // sent before the packets that refer to it.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, slimeSpawn, slimeMeta, mount, leash);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();

        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, slimeSpawn, slimeMeta, mount, leash);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities.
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
        if (!isInitialized)
            return;

        // Read once, so the slime's local location and the cloud teleport use the same position.
        Vector position = bone.getPosition();
        // Updates the slime's location in place without sending a packet, because on the client it
        // moves by riding the cloud.
        slime.getLocation().zero().add(position);

        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(position);
        // Only the cloud's teleport is sent, through the protocol-dependent path with the update
        // offset constant.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
    }

    @Override
    public int getLeashId() {
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // Skips sending when the holder is unchanged, so calling this again with the same id costs
        // no packet.
        if (this.holder == holder)
            return;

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
