/*
 * Gives a model bone a leash anchor: a packet-only slime riding an area effect cloud, with the
 * slime leashed to the entity id in holder. initialize creates both at the bone position and must
 * precede spawn, update and getLeashId. update only teleports the cloud, and setHolder sends a new
 * attach packet to players in range when the holder id changes.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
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

public class LeashPointImpl implements LeashPoint {

    private ModelBone bone;
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeSlime slime;

    /**
     * Entity id the slime is leashed to; it starts at 0, and spawn attaches to whatever value is
     * stored.
     */
    private int holder;

    private boolean isInitialized = false;

    public LeashPointImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        slime = new FakeSlime(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        // The mount and then the leash link follow both spawns, so the client knows both entities
        // when they arrive.
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity link = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, slimeSpawn, slimeMeta, mount, link);
    }

    @Override
    public void spawn(Player player) {
        // Same packets as spawn(), for one player.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity link = slime.leash(holder);

        NetworkUtils.send(player, cloudSpawn, cloudMeta, slimeSpawn, slimeMeta, mount, link);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), slime.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), slime.getEntityId());
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        Vector pos = bone.getPosition();

        // The slime's location is synced only locally; it rides the cloud, so only the cloud's
        // teleport is sent.
        slime.getLocation().zero().add(pos);

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition);
    }

    @Override
    public int getLeashId() {
        // Returns the slime's entity id, the end of the leash; slime is null until initialize.
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int id) {
        // Repeating the current id sends nothing; a new id is stored so later spawns reuse it, and
        // a link packet goes to everyone in range.
        if (holder == id)
            return;

        this.holder = id;
        PacketPlayOutAttachEntity link = slime.leash(id);
        NetworkUtils.send(rangeManager.getPlayerInRange(), link);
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
