/*
 * Shows a leash attachment point for a model bone as a slime riding an area effect cloud. The
 * slime's leash is tied to the entity whose id is stored in holder. initialize creates both
 * entities and must run before the others. spawn sends the spawn, mount and leash packets. update
 * moves only the cloud. setHolder sends a new leash packet at once to players in range.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
     * Entity id of the leash holder, starting at 0 until setHolder is called. spawn sends this id,
     * so a change made before spawning still takes effect.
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
        // The order is cloud, slime, then mount, then leash, so both entities exist on the client
        // before they are linked.
        final PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        final PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        final PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        final PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        final PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        final PacketPlayOutAttachEntity link = slime.leash(holder);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, slimeSpawn, slimeMeta, mount, link);
    }

    @Override
    public void spawn(Player player) {
        final PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        final PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        final PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        final PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        final PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        final PacketPlayOutAttachEntity link = slime.leash(holder);
        NetworkUtils.send(player, cloudSpawn, cloudMeta, slimeSpawn, slimeMeta, mount, link);
    }

    @Override
    public void despawn() {
        final PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), slime.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        final PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), slime.getEntityId());
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        // Returns early until initialize has created the cloud and the slime.
        if (!isInitialized)
            return;

        final Vector pos = bone.getPosition();
        // Only the slime's server-side location changes; the client moves it through the cloud
        // teleport, since the slime rides the cloud.
        slime.getLocation().zero().add(pos);
        final PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition);
    }

    @Override
    public int getLeashId() {
        // The slime's entity id, which is the end of the leash at this bone.
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int id) {
        // Returns early when the id is unchanged, which avoids resending the same leash packet.
        if (holder == id)
            return;

        this.holder = id;
        final PacketPlayOutAttachEntity link = slime.leash(id);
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
