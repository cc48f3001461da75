/*
 * Shows a leash anchor at a model bone by sending client-side packets for two fake entities: an
 * area effect cloud and a slime that rides it, with the slime leashed to the entity whose id is in
 * holder. initialize creates both entities at the bone's position and must run before any other
 * packet-building method, since cloud and slime stay null until then. spawn and despawn send to
 * one player or to every player the range manager reports in range. update moves the cloud each
 * call, and setHolder re-sends the leash only when the holder id changes.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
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

public class LeashPointImpl implements LeashPoint {

    private ModelBone bone;
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeSlime slime;

    /**
     * Entity id the slime is leashed to; it starts at 0 and is read again on every spawn, so
     * viewers who spawn the point later still get the current leash.
     */
    private int holder;

    /**
     * Only update checks this flag; spawn, despawn, setHolder and getLeashId use cloud and slime
     * directly.
     */
    private boolean isInitialized = false;

    public LeashPointImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // The range manager comes from the bone's model's modeled entity, so changing the bone
        // also changes which players the broadcasts reach.
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Each call builds new cloud and slime objects at the bone's current position, replacing
        // any earlier ones.
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        slime = new FakeSlime(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntityLiving slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        // The mount and leash packets refer to the cloud's and slime's entity ids, so they are
        // sent after the spawn packets in the same batch.
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity link = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudSpawn, cloudMeta, slimeSpawn, slimeMeta, mount, link);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntityLiving slimeSpawn = slime.spawn();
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
        // The slime's location is reset in place to the bone position, but only the cloud gets a
        // teleport packet; the slime rides the cloud.
        slime.getLocation().zero().add(pos);
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition);
    }

    @Override
    public int getLeashId() {
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int id) {
        // Same-id calls send nothing: with holder still at its default 0, setHolder(0) returns
        // here, while setHolder(42) stores 42 and broadcasts a new leash packet.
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
