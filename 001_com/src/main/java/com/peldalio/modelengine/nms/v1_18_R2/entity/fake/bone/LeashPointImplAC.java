/*
 * Provides a leash anchor for a bone as a packet-only slime that is leash-attached to the holder
 * entity id. The constructor places the slime at the bone, initialize() re-places it and enables
 * update(), and each update() teleports the slime to the bone, using the calibrated teleport when
 * isC is set. Spawning sends the slime with its metadata and a leash attach for the current
 * holder.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;

public class LeashPointImplAC implements LeashPoint {

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeSlime slime;
    /**
     * Entity id of the leash holder, 0 until setHolder changes it; sent with every spawn.
     */
    private int holder;

    private boolean isInitialized = false;
    /**
     * Fixed at construction; picks updatePositionCalibrated over updatePosition in update().
     */
    private final boolean isC;

    public LeashPointImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        this.isC = isC;

        slime = new FakeSlime(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        slime.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        // Spawn, metadata and leash attach are sent in this order in one call.
        PacketPlayOutAttachEntity leashAttach = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), slimeSpawn, slimeMeta, leashAttach);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        PacketPlayOutAttachEntity leashAttach = slime.leash(holder);

        NetworkUtils.send(player, slimeSpawn, slimeMeta, leashAttach);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(slime.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(slime.getEntityId());

        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // No teleport is sent before initialize().
        if (!isInitialized)
            return;

        PacketPlayOutEntityTeleport teleport = isC ? slime.updatePositionCalibrated(bone.getPosition()) : slime.updatePosition(bone.getPosition());

        NetworkUtils.send(rangeManager.getPlayerInRange(), teleport);
    }

    @Override
    public int getLeashId() {
        // The slime's entity id, the same entity the leash attach packets are built on.
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // Setting the same id again sends nothing; since holder starts at 0, setHolder(0) on a new
        // point is also a no-op.
        if (this.holder == holder)
            return;

        this.holder = holder;

        // Only the attach packet is sent; the slime itself is not respawned.
        PacketPlayOutAttachEntity leashAttach = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), leashAttach);
    }

    public FakeSlime getSlime() {
        return slime;
    }

    @Override
    public int getHolder() {
        return holder;
    }
}
