/*
 * Gives a model bone a leash point by faking a slime that rides an area effect cloud, with the
 * slime leashed to the entity id in holder. spawn sends the cloud's spawn with a ride offset, then
 * the cloud metadata, the slime's spawn and metadata, the mount that seats the slime on the cloud,
 * and the leash attach. update moves only the cloud; the slime follows on clients as its
 * passenger, and its own location object is kept at the bone position. setHolder sends a new
 * attach only when the id changes.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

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
     * Entity id the slime is leashed to; 0 until setHolder changes it, and spawn attaches to
     * whatever it holds.
     */
    private int holder;
    private boolean isInitialized = false;

    public LeashPointImplB(ModelBone bone) {
        setBone(bone);

        cloud = new FakeAreaEffectCloud(
                bone.getPosition().getX(),
                bone.getPosition().getY(),
                bone.getPosition().getZ());
        slime = new FakeSlime(
                bone.getPosition().getX(),
                bone.getPosition().getY(),
                bone.getPosition().getZ());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud.setLocation(
                bone.getPosition().getX(),
                bone.getPosition().getY(),
                bone.getPosition().getZ());
        slime.setLocation(
                bone.getPosition().getX(),
                bone.getPosition().getY(),
                bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // Built so that the mount comes after both entities it names, and the leash after the
        // slime it attaches.
        PacketPlayOutSpawnEntity entity = cloud.spawn();
        PacketPlayOutEntityMetadata metadata = cloud.meta();
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMetadata = slime.meta();
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity slimeLeash = slime.leash(holder);
        // The cloud spawn goes out alone through sendProtocolDependant with the spawn ride offset,
        // before the batch that uses its id.
        NetworkUtils.sendProtocolDependant(
                rangeManager.getPlayerInRange(),
                entity,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                metadata,
                slimeSpawn,
                slimeMetadata,
                mount,
                slimeLeash);
    }

    @Override
    public void spawn(Player player) {
        // Same sequence as spawn(), aimed at one player.
        PacketPlayOutSpawnEntity entity = cloud.spawn();
        PacketPlayOutEntityMetadata metadata = cloud.meta();
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMetadata = slime.meta();
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity slimeLeash = slime.leash(holder);
        NetworkUtils.sendProtocolDependant(
                player,
                entity,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(
                player,
                metadata,
                slimeSpawn,
                slimeMetadata,
                mount,
                slimeLeash);
    }

    @Override
    public void despawn() {
        // One destroy packet removes the cloud and the slime riding it.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                cloud.getEntityId(),
                slime.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                cloud.getEntityId(),
                slime.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // No teleport is sent before initialize has placed both entities.
        if (!isInitialized)
            return;

        // Read once, so the slime's location and the cloud teleport use the same position.
        Vector position = bone.getPosition();

        // zero().add() overwrites the slime's location in place with the bone position; no packet
        // is sent for the slime itself.
        slime.getLocation().zero().add(position);

        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(position);
        // Only the cloud is teleported, using the update ride offset rather than the spawn one.
        NetworkUtils.sendProtocolDependant(
                rangeManager.getPlayerInRange(),
                teleport,
                PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
    }

    @Override
    public int getLeashId() {
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // A repeat of the current id sends nothing; a new id sends one attach packet to the
        // players in range.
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
