/*
 * Provides a leash anchor for a bone as a packet-only slime riding an area effect cloud, with the
 * slime leash-attached to the holder entity id. Only the cloud is teleported in update(); the
 * slime's server-side location is set to the same position, but no packet moves it because it
 * rides the cloud as a passenger. Spawning sends the cloud, then the slime, the mount and the
 * leash attach, and despawning destroys both in one packet. The constructor places both at the
 * bone's position, and initialize() re-places them and enables update().
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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
     * Leash holder entity id, 0 until setHolder changes it.
     */
    private int holder;

    /**
     * update() sends nothing while this is false.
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
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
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
        // The mount packet makes the slime the cloud's passenger, and the leash attach then ties
        // the slime to holder.
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leashAttach = slime.leash(holder);

        // Only the cloud spawn goes through the protocol-dependent path with the spawn riding
        // offset; the rest are sent in the listed order to the same players.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, slimeSpawn, slimeMeta, mount, leashAttach);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leashAttach = slime.leash(holder);

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, slimeSpawn, slimeMeta, mount, leashAttach);
    }

    @Override
    public void despawn() {
        // Both entity ids go into one destroy packet.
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

        // Read once so the slime's location and the cloud teleport use the same vector.
        Vector position = bone.getPosition();
        // zero().add() overwrites the slime's stored location in place with the bone position; no
        // packet is built for the slime.
        slime.getLocation().zero().add(position);
        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(position);

        // The teleport goes out with the update riding offset from PacketDataFixer.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
    }

    @Override
    public int getLeashId() {
        // The slime, not the cloud, is the leashed entity, so its id is returned.
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // An unchanged holder sends nothing; a new holder produces a single attach packet for
        // players in range.
        if (this.holder == holder)
            return;

        this.holder = holder;

        PacketPlayOutAttachEntity leashAttach = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), leashAttach);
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
