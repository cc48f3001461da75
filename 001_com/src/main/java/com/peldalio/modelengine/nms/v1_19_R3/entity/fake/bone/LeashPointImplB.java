/*
 * Shows a leash attachment point on a bone with two client-only entities: a slime leashed to a
 * holder entity id, riding an area effect cloud. The constructor places both at the bone, and
 * initialize() moves them to its current position and enables update(). spawn and despawn send or
 * remove the pair for players in range or for one player. Each update() teleports only the cloud,
 * and the slime, as its passenger, moves with it. setHolder() re-leashes the slime only when the
 * holder id changes.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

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
     * Entity id the slime is leashed to; it starts at 0 and is sent with every spawn.
     */
    private int holder;
    /**
     * Stays false until initialize(); update() returns early before then.
     */
    private boolean isInitialized = false;

    public LeashPointImplB(ModelBone bone) {
        this.setBone(bone);

        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.slime = new FakeSlime(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        this.slime.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity spawnSlime = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        // The slime mounts the cloud after both spawns and their metadata, and the leash comes
        // last, so every entity these packets name already exists on the client.
        PacketPlayOutMount ride = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        // Only the cloud spawn goes through sendProtocolDependant with the spawn offset constant;
        // the other five packets are sent plainly, in the listed order.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, spawnSlime, slimeMeta, ride, leash);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity spawnSlime = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        PacketPlayOutMount ride = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        NetworkUtils.sendProtocolDependant(player, spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, spawnSlime, slimeMeta, ride, leash);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the slime ids.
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

        // The position is read once, so the slime and the cloud get the same vector in this tick.
        Vector position = bone.getPosition();
        // The slime's location changes only locally, with no packet of its own, since it rides the
        // cloud.
        slime.getLocation().zero().add(position);
        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(position);

        // Unlike LeashPointImplAC there is no isC choice here; the cloud teleport always goes
        // through sendProtocolDependant with the update offset constant.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
    }

    @Override
    public int getLeashId() {
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // Repeating the current holder sends nothing; because holder starts at 0, setHolder(0) on
        // a new point sends no packet.
        if (this.holder == holder)
            return;

        this.holder = holder;
        // Players already in range get the new holder at once; later spawns send it through the
        // holder field.
        PacketPlayOutAttachEntity attach = slime.leash(holder);
        NetworkUtils.send(rangeManager.getPlayerInRange(), attach);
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
