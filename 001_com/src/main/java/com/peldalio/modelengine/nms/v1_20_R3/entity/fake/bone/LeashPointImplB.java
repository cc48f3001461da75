/*
 * Builds a leash anchor for a bone from two fake entities: a slime that the leash attaches to,
 * riding as a passenger on an area effect cloud. Only the cloud is ever teleported. The slime's
 * stored location is kept in step locally, and on the client it follows the cloud as its
 * passenger. setHolder sends a new attach packet only when the holder id changes, and update does
 * nothing until initialize has run.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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
     * Stays 0 until setHolder changes it. Both spawn methods attach the leash to whatever value it
     * holds at that moment.
     */
    private int holder;

    private boolean isInitialized = false;

    public LeashPointImplB(ModelBone bone) {
        setBone(bone);

        // Both entities start at the bone's position at construction time; initialize later moves
        // them to wherever the bone is then.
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
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata metaCloud = cloud.meta();
        PacketPlayOutSpawnEntity spawnSlime = slime.spawn();
        PacketPlayOutEntityMetadata metaSlime = slime.meta();
        // The mount packet needs both entities already spawned, and the leash needs the slime, so
        // these two packets go last in the send order below.
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        // The cloud's spawn goes through the protocol-dependant path with the spawn ride offset
        // key, before the rest of the batch is sent.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), metaCloud, spawnSlime, metaSlime, mount, leash);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata metaCloud = cloud.meta();
        PacketPlayOutSpawnEntity spawnSlime = slime.spawn();
        PacketPlayOutEntityMetadata metaSlime = slime.meta();
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        // Same order as spawn(), sent to one player only.
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        NetworkUtils.sendProtocolDependant(player, spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, metaCloud, spawnSlime, metaSlime, mount, leash);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the carrier and the leashed slime.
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

        Vector pos = bone.getPosition();
        // Updates the slime's stored location in place without sending any packet for it.
        slime.getLocation()
                .zero()
                .add(pos);
        // Only the cloud's position is sent, with no yaw passed here. The slime rides along as its
        // passenger.
        PacketPlayOutEntityTeleport carrier = cloud.updatePosition(pos);

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), carrier, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
    }

    @Override
    public int getLeashId() {
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int entityId) {
        // Repeating the current holder id does nothing, so the attach packet goes out only when
        // the holder changes.
        if (holder == entityId)
            return;

        this.holder = entityId;
        PacketPlayOutAttachEntity leash = slime.leash(entityId);
        NetworkUtils.send(rangeManager.getPlayerInRange(), leash);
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
