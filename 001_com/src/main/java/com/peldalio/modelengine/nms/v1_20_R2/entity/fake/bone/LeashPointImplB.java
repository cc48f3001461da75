/*
 * Places a leash attachment at a model bone with a packet-only slime that rides an area effect
 * cloud, the slime being leashed to the holder entity id. Spawning sends the cloud through the
 * protocol-dependant path, then the cloud metadata, the slime, the mount and the leash, in that
 * order. Each update after initialize teleports only the cloud and moves the slime's stored
 * location to match, so the slime follows as a passenger. setHolder resends the leash only when
 * the holder id changes, and despawn removes both entities with one packet.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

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
    /**
     * EMPTY until the constructor's setBone call replaces it with the modeled entity's range
     * manager.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeSlime slime;

    /**
     * Defaults to 0, and spawn leashes the slime to whatever id is stored here.
     */
    private int holder;

    private boolean isInitialized = false;

    public LeashPointImplB(ModelBone bone) {
        this.setBone(bone);

        // Both entities start at the bone's position at construction, and initialize resets them
        // to its position at that time.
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
        // All packets are built first. The mount makes the slime a passenger of the cloud and must
        // follow both spawns, and the leash comes last.
        PacketPlayOutSpawnEntity spawnCloud = this.cloud.spawn();
        PacketPlayOutEntityMetadata metaCloud = this.cloud.meta();
        PacketPlayOutSpawnEntity spawnSlime = this.slime.spawn();
        PacketPlayOutEntityMetadata metaSlime = this.slime.meta();
        PacketPlayOutMount mount = this.cloud.addPassengers(this.slime.getEntityId());
        PacketPlayOutAttachEntity leash = this.slime.leash(this.holder);

        // Only the cloud spawn uses the protocol-dependant path with the spawn ride offset, and
        // everything else goes out as one batch.
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), metaCloud, spawnSlime, metaSlime, mount, leash);
    }

    @Override
    public void spawn(Player player) {
        // Same sequence as spawn(), sent to one player only.
        PacketPlayOutSpawnEntity spawnCloud = this.cloud.spawn();
        PacketPlayOutEntityMetadata metaCloud = this.cloud.meta();
        PacketPlayOutSpawnEntity spawnSlime = this.slime.spawn();
        PacketPlayOutEntityMetadata metaSlime = this.slime.meta();
        PacketPlayOutMount mount = this.cloud.addPassengers(this.slime.getEntityId());
        PacketPlayOutAttachEntity leash = this.slime.leash(this.holder);

        NetworkUtils.sendProtocolDependant(player, spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, metaCloud, spawnSlime, metaSlime, mount, leash);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the slime.
        PacketPlayOutEntityDestroy despawn = new PacketPlayOutEntityDestroy(this.cloud.getEntityId(), this.slime.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), despawn);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy despawn = new PacketPlayOutEntityDestroy(this.cloud.getEntityId(), this.slime.getEntityId());
        NetworkUtils.send(player, despawn);
    }

    @Override
    public void update() {
        // Nothing moves before initialize.
        if (!this.isInitialized)
            return;

        Vector position = this.bone.getPosition();
        // The slime's stored location is overwritten in place with the bone position, but no slime
        // packet is sent. This keeps the server-side copy in step with the cloud the slime rides.
        this.slime.getLocation().zero().add(position);

        PacketPlayOutEntityTeleport update = this.cloud.updatePosition(position);
        // The cloud teleport uses the update ride offset, not the spawn offset used in spawn.
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), update, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
    }

    @Override
    public int getLeashId() {
        // The slime, not the cloud, is the leashed entity, so its id is the leash id.
        return this.slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // An unchanged holder id sends nothing, and the stored value starts at 0.
        if (this.holder == holder)
            return;

        this.holder = holder;
        PacketPlayOutAttachEntity leash = this.slime.leash(this.holder);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), leash);
    }

    public FakeAreaEffectCloud getCloud() {
        return this.cloud;
    }

    public FakeSlime getSlime() {
        return this.slime;
    }

    @Override
    public int getHolder() {
        return this.holder;
    }
}
