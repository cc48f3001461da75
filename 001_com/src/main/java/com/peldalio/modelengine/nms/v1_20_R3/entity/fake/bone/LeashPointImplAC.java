/*
 * Gives a bone a leash anchor by faking a single slime at the bone's position and attaching a
 * leash from it to a holder entity id. Spawning sends the slime, its metadata and the attach
 * packet. Each update teleports the slime to the bone, using the calibrated position method when
 * isC is set. setHolder sends the leash again only when the holder id changes.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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
     * The entity id the leash is attached to. It stays 0 until setHolder changes it, and spawn
     * attaches the leash to whatever value it holds at that moment.
     */
    private int holder;

    private boolean isInitialized = false;
    /**
     * Fixed at construction, and it selects either updatePositionCalibrated or updatePosition in
     * update.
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
        slime.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawn = slime.spawn();
        PacketPlayOutEntityMetadata meta = slime.meta();
        // Built after the spawn and metadata packets and sent last, so the slime exists on the
        // client before the leash refers to it.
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
        // Skipped until initialize has placed the slime at the bone.
        if (!isInitialized)
            return;

        PacketPlayOutEntityTeleport pos = isC ? slime.updatePositionCalibrated(bone.getPosition())
                : slime.updatePosition(bone.getPosition());
        NetworkUtils.send(rangeManager.getPlayerInRange(), pos);
    }

    @Override
    public int getLeashId() {
        // This is the slime's id, the end the leash starts from, not the holder's id.
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int entityId) {
        // Passing the current id again sends nothing. For example, setHolder(42) followed by
        // setHolder(42) broadcasts one attach packet.
        if (holder == entityId)
            return;

        this.holder = entityId;
        PacketPlayOutAttachEntity leash = slime.leash(entityId);
        NetworkUtils.send(rangeManager.getPlayerInRange(), leash);
    }

    public FakeSlime getSlime() {
        return slime;
    }

    @Override
    public int getHolder() {
        return holder;
    }
}
