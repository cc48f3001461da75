/*
 * Shows a leash anchor on a bone as one fake slime that is leashed to a holder entity id. spawn
 * sends the slime's spawn, metadata and attach packets, update teleports it to the bone once
 * initialize has run, and setHolder re-attaches it for every in-range player. The isC flag, fixed
 * at construction, chooses the calibrated or the plain teleport.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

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
     * This is the entity id the slime is leashed to, and it stays 0 until setHolder assigns
     * another value.
     */
    private int holder;

    private boolean isInitialized = false;
    /**
     * This is fixed per instance and read only by update to pick the teleport method.
     */
    private final boolean isC;

    public LeashPointImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);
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
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity pSpawn = slime.spawn();
        PacketPlayOutEntityMetadata pMeta = slime.meta();

        // spawn leashes the slime to the current holder, so players who spawn it later see the
        // same attachment as everyone else.
        PacketPlayOutAttachEntity pAttach = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), pSpawn, pMeta, pAttach);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity pSpawn = slime.spawn();
        PacketPlayOutEntityMetadata pMeta = slime.meta();

        PacketPlayOutAttachEntity pAttach = slime.leash(holder);

        NetworkUtils.send(player, pSpawn, pMeta, pAttach);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy pDespawn = new PacketPlayOutEntityDestroy(slime.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), pDespawn);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy pDespawn = new PacketPlayOutEntityDestroy(slime.getEntityId());
        NetworkUtils.send(player, pDespawn);
    }

    @Override
    public void update() {
        if (!isInitialized) return;
        // The calibrated and plain updates both take only the bone position, because the slime has
        // no yaw here.
        PacketPlayOutEntityTeleport pTeleport = isC ? slime.updatePositionCalibrated(bone.getPosition()) : slime.updatePosition(bone.getPosition());
        NetworkUtils.send(rangeManager.getPlayerInRange(), pTeleport);
    }

    @Override
    public int getLeashId() {
        // The id handed out as the leash id is the slime's entity id.
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int entityId) {

        // Repeating the same id sends nothing; because holder starts at 0, a first setHolder(0)
        // also sends nothing.
        if (this.holder == entityId) return;
        this.holder = entityId;

        PacketPlayOutAttachEntity pAttach = slime.leash(entityId);
        // The new attachment is sent immediately to in-range players, and later spawns pick it up
        // from the holder field.
        NetworkUtils.send(rangeManager.getPlayerInRange(), pAttach);
    }

    public FakeSlime getSlime() {
        return slime;
    }

    @Override
    public int getHolder() {
        return holder;
    }
}
