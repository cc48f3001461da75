/*
 * Gives a bone a leash anchor made of a client-side slime riding an area effect cloud, with the
 * slime leashed to the entity id in holder. Spawning sends the cloud, the slime, the mount that
 * seats the slime on the cloud and then the leash attach. update() moves only the cloud and lets
 * the riding slime follow. initialize() must run before update() sends anything, and setHolder()
 * re-sends the leash only when the holder id changes.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import net.minecraft.server.v1_16_R3.PacketPlayOutAttachEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class LeashPointImplB implements LeashPoint {

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeSlime slime;

    /**
     * Entity id the slime is leashed to; it stays 0 until setHolder changes it.
     */
    private int holder;

    private boolean isInitialized = false;

    public LeashPointImplB(ModelBone bone) {
        setBone(bone);
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        slime = new FakeSlime(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
    }

    @Override
    public void setBone(ModelBone modelBone) {
        bone = modelBone;
        rangeManager = modelBone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Both entities are moved to the bone's current position before update() is enabled.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        slime.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMetadata = cloud.meta();
        PacketPlayOutSpawnEntityLiving living = slime.spawn();
        PacketPlayOutEntityMetadata slimeMetadata = slime.meta();
        // The mount seats the slime on the cloud and comes after both spawns because it names both
        // ids; the leash is built last so it attaches a slime that already exists.
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        // Only the cloud spawn goes through sendProtocolDependant with the spawn offset; the other
        // five packets follow in one send, in the order built.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloud, cloudSpawn,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMetadata, living, slimeMetadata, mount, leash);
    }

    @Override
    public void spawn(Player player) {
        // Same sequence as spawn(), addressed only to this player.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMetadata = cloud.meta();

        PacketPlayOutSpawnEntityLiving living = slime.spawn();
        PacketPlayOutEntityMetadata slimeMetadata = slime.meta();

        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        NetworkUtils.sendProtocolDependant(player, cloud, cloudSpawn,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMetadata, living, slimeMetadata, mount, leash);
    }

    @Override
    public void despawn() {
        // Both ids go in one destroy packet.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                cloud.getEntityId(), slime.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                cloud.getEntityId(), slime.getEntityId());

        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // Read once, so the slime's stored location and the cloud teleport use the same vector.
        Vector position = bone.getPosition();

        // The slime gets no packet; as the cloud's passenger it follows the cloud, so only its
        // stored location is overwritten.
        slime.getLocation().zero().add(position);

        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(position);
        // Uses the update offset constant, where spawn() uses the spawn offset.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloud, teleport,
                PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
    }

    @Override
    public int getLeashId() {
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // An unchanged id is skipped; otherwise the id is stored and a fresh leash attach goes to
        // every player in range.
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
