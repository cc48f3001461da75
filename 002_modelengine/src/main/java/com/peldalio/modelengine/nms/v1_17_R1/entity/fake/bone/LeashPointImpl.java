/*
 * Puts a leash anchor at a bone through packets: a fake slime rides a fake area effect cloud at
 * the bone's position and is leashed to the entity whose id is stored as holder. initialize builds
 * both entities, spawn sends their creation, the mount and the leash link, and update teleports
 * only the cloud. setHolder sends a new link to players in range when the id changes, while spawn
 * sends the stored id to newcomers. getLeashId exposes the slime's id as the leashed entity.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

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
     * Id of the entity holding the leash; 0 until setHolder changes it, and every spawn links to
     * this value.
     */
    private int holder;

    private boolean isInitialized = false;

    public LeashPointImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // Both entities start at the bone's position, so the ride starts aligned.
        slime = new FakeSlime(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        // The slime is mounted before the leash link goes out, so the link refers to an entity
        // already spawned.
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity link = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, slimeSpawn, slimeMeta, mount, link);
    }

    @Override
    public void spawn(Player player) {
        // Same packet set as spawn(), sent to this one player only.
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
        // One destroy packet removes both the cloud and the slime.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(new int[] { cloud.getEntityId(), slime.getEntityId() });
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(new int[] { cloud.getEntityId(), slime.getEntityId() });
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // Position is read once so the slime's local location and the cloud teleport use the same
        // vector.
        Vector pos = bone.getPosition();

        // Keep the slime's location in step with the bone; only the cloud is teleported
        slime.getLocation()
                .zero()
                .add(pos);

        // Only the cloud is teleported; on the client the slime follows it as its passenger.
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition);
    }

    @Override
    public int getLeashId() {
        // The slime is the leashed entity, so its id is the leash id.
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int id) {
        // The same id returns early, e.g. setHolder(42) twice sends one attach packet.
        if (holder == id)
            return;
        holder = id;

        // Only players in range get this packet; others receive the stored holder when spawned
        // later.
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
