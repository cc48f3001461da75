/*
 * Gives a bone a leash anchor made of a single client-side slime, leashed to the entity id stored
 * in holder. initialize() must run before update() sends anything. update() teleports the slime to
 * the bone, using the calibrated position builder when isC is true and the plain one otherwise.
 * setHolder() re-sends the leash only when the holder id changes, while spawn() always re-attaches
 * the slime to the stored holder.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import net.minecraft.server.v1_16_R3.PacketPlayOutAttachEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;

import org.bukkit.entity.Player;

public class LeashPointImplAC implements LeashPoint {

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeSlime slime;

    /**
     * Entity id the slime is leashed to; it starts at 0 and changes only through setHolder.
     */
    private int holder;

    private boolean isInitialized = false;
    /**
     * Fixed at construction; it picks which teleport builder update() uses.
     */
    private final boolean isC;

    public LeashPointImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        this.isC = isC;
        slime = new FakeSlime(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
    }

    @Override
    public void setBone(ModelBone modelBone) {
        bone = modelBone;
        rangeManager = modelBone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        slime.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        isInitialized = true;
    }

    @Override
    public void spawn() {
        // Spawn, metadata and then the leash attach, so the slime exists before it is attached to
        // holder.
        PacketPlayOutSpawnEntityLiving living = slime.spawn();
        PacketPlayOutEntityMetadata metadata = slime.meta();
        PacketPlayOutAttachEntity entity = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), living, metadata, entity);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving living = slime.spawn();
        PacketPlayOutEntityMetadata metadata = slime.meta();
        PacketPlayOutAttachEntity entity = slime.leash(holder);

        // Same packets as spawn(), addressed only to this player.
        NetworkUtils.send(player, living, metadata, entity);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                slime.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        // Removes the slime for this player only; holder keeps its value.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                slime.getEntityId());

        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Before initialize() no teleport is built or sent.
        if (!isInitialized)
            return;

        // When isC is true this uses updatePositionCalibrated, otherwise updatePosition; both take
        // the bone's current position.
        PacketPlayOutEntityTeleport teleport = isC ? slime.updatePositionCalibrated(bone.getPosition()) : slime.updatePosition(bone.getPosition());

        NetworkUtils.send(rangeManager.getPlayerInRange(), teleport);
    }

    @Override
    public int getLeashId() {
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // An equal id skips the packet. For example, setHolder(0) on a new point sends nothing,
        // because holder already defaults to 0.
        if (this.holder == holder)
            return;

        this.holder = holder;
        // The new holder is stored before the attach packet is built, so later spawns use it too.
        PacketPlayOutAttachEntity entity = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), entity);
    }

    public FakeSlime getSlime() {
        return slime;
    }

    @Override
    public int getHolder() {
        return holder;
    }
}
