/*
 * Gives a model bone a leash attachment point using one client-side slime, whose leash is tied to
 * the entity id held in holder. Packets go to the players in range of the bone's modeled entity.
 * The isC flag, fixed at construction, chooses on each update between a calibrated teleport and a
 * plain one. spawn sends the slime, its metadata and its leash. setHolder resends the leash only
 * when the holder id actually changes.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
     * Entity id the slime is leashed to; it stays at the int default 0 until setHolder is called,
     * and spawn leashes to whatever value is stored.
     */
    private int holder;
    private boolean isInitialized = false;
    /**
     * Chooses updatePositionCalibrated over updatePosition in update.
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
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Moves the slime to the bone's current position; update does nothing until this has run.
        slime.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawn = slime.spawn();
        PacketPlayOutEntityMetadata meta = slime.meta();
        // The leash packet is sent after the spawn and metadata packets, so the client has the
        // slime before it is attached.
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawn, meta, leash);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawn = slime.spawn();
        PacketPlayOutEntityMetadata meta = slime.meta();
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        NetworkUtils.send(player, spawn, meta, leash);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(slime.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(slime.getEntityId());
        NetworkUtils.send(player, packet);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // The slime is teleported directly to the bone position on every update, calibrated or not
        // depending on isC.
        PacketPlayOutEntityTeleport teleport = isC ?
                slime.updatePositionCalibrated(bone.getPosition()) :
                slime.updatePosition(bone.getPosition());

        NetworkUtils.send(rangeManager.getPlayerInRange(), teleport);
    }

    @Override
    public int getLeashId() {
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // Setting the same id again sends nothing. A new id is stored and the leash is sent at
        // once to everyone in range.
        if (this.holder == holder)
            return;
        this.holder = holder;

        PacketPlayOutAttachEntity attach = slime.leash(holder);
        NetworkUtils.send(rangeManager.getPlayerInRange(), attach);
    }

    public FakeSlime getSlime() {
        return slime;
    }

    @Override
    public int getHolder() {
        return holder;
    }
}
