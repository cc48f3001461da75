/*
 * Gives a model bone a leash point on clients by faking a slime at the bone's position and sending
 * an attach packet that links it to the entity id in holder. spawn sends the slime's spawn,
 * metadata and attach packets in one batch. After initialize, update teleports the slime to the
 * bone, and despawn destroys it. The isC flag, fixed at construction, decides whether each
 * teleport is built by updatePositionCalibrated or by updatePosition.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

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
     * Entity id the slime is leashed to; as an int field it is 0 until setHolder changes it, and
     * spawn attaches to whatever value it holds.
     */
    private int holder;
    private boolean isInitialized = false;
    private final boolean isC;

    public LeashPointImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        this.isC = isC;

        slime = new FakeSlime(
                bone.getPosition().getX(),
                bone.getPosition().getY(),
                bone.getPosition().getZ());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Rebinding the bone also switches the range manager that decides who gets later packets.
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        slime.setLocation(
                bone.getPosition().getX(),
                bone.getPosition().getY(),
                bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // The attach packet goes after spawn and metadata in the same batch, so the slime exists
        // on the client when the leash names it.
        PacketPlayOutSpawnEntity entity = slime.spawn();
        PacketPlayOutEntityMetadata metadata = slime.meta();
        PacketPlayOutAttachEntity attach = slime.leash(holder);
        NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                entity,
                metadata,
                attach);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity entity = slime.spawn();
        PacketPlayOutEntityMetadata metadata = slime.meta();
        PacketPlayOutAttachEntity attach = slime.leash(holder);
        NetworkUtils.send(
                player,
                entity,
                metadata,
                attach);
    }

    @Override
    public void despawn() {
        // Only the slime's id is destroyed; the holder entity is left alone.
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
        // No teleport is sent before initialize has placed the slime.
        if (!isInitialized)
            return;

        PacketPlayOutEntityTeleport teleport = isC ? slime.updatePositionCalibrated(bone.getPosition()) :
                slime.updatePosition(bone.getPosition());
        NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                teleport);
    }

    @Override
    public int getLeashId() {
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // A repeat of the current id sends nothing; a new id sends one attach packet to players in
        // range now, and players spawned in later get it from spawn.
        if (this.holder == holder)
            return;
        this.holder = holder;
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
