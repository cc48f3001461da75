/*
 * Gives a model bone a leash attachment point on the client: a slime that rides an area effect
 * cloud, both sent only as packets, with the slime leashed to a holder entity id. initialize()
 * creates both entities at the bone position and must run before spawning, updating or reading the
 * leash id. Spawn packets go out in a fixed order, ending with mount and leash, to all players in
 * range or to one player. update() only teleports the cloud, which the slime rides, and setHolder
 * sends a new leash packet when the holder id changes.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
     * Entity id of the leash holder; it starts at 0 and is used in every spawn's leash packet.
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
        // Both entities and their metadata are sent before the mount and leash packets, which
        // refer to their ids.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity link = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta,
                slimeSpawn, slimeMeta,
                mount,
                link);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity link = slime.leash(holder);

        NetworkUtils.send(player, cloudSpawn, cloudMeta,
                slimeSpawn, slimeMeta,
                mount,
                link);
    }

    @Override
    public void despawn() {
        // A single destroy packet removes the cloud and the slime together.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), slime.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), slime.getEntityId());

        NetworkUtils.send(player,
                remove);
    }

    @Override
    public void update() {
        // Before initialize the entities do not exist, so nothing is sent.
        if (!isInitialized)
            return;

        Vector pos = bone.getPosition();
        // The slime rides the cloud, so its stored location is reset in place with no packet, and
        // only the cloud gets a teleport.
        slime.getLocation().zero().add(pos);

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudPosition);
    }

    @Override
    public int getLeashId() {
        // Valid only after initialize, which creates the slime.
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int id) {
        // Setting the same id again, e.g. 42 after 42, sends nothing.
        if (holder == id)
            return;

        holder = id;

        // Players in range get the new leash right away; later spawns reuse the stored holder.
        PacketPlayOutAttachEntity link = slime.leash(id);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                link);
    }

    @Override
    public int getHolder() {
        return holder;
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeSlime getSlime() {
        return slime;
    }
}
