/*
 * Shows a leash attachment point on a bone with one client-only slime, placed at the bone's
 * position and leashed to a holder entity id. The constructor builds the slime, and initialize()
 * moves it to the bone and enables update(). spawn and despawn send or remove the slime for
 * players in range or for one player, and every spawn also sends the leash to the current holder.
 * The isC flag, fixed at construction, chooses between the calibrated and the plain position
 * update on each tick.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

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
     * Entity id the slime is leashed to; it starts at 0 and goes out with every spawn.
     */
    private int holder;
    /**
     * Stays false until initialize(); update() returns early before then.
     */
    private boolean isInitialized = false;
    private final boolean isC;

    public LeashPointImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);
        this.isC = isC;

        this.slime = new FakeSlime(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.slime.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawn = slime.spawn();
        PacketPlayOutEntityMetadata meta = slime.meta();
        // The leash packet is sent after spawn and metadata, so the slime exists on the client
        // before it is attached.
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
        if (!isInitialized)
            return;

        PacketPlayOutEntityTeleport teleport;
        // With isC true, each update() teleports the slime through updatePositionCalibrated; with
        // isC false, through updatePosition.
        if (isC)
            teleport = slime.updatePositionCalibrated(bone.getPosition());
        else
            teleport = slime.updatePosition(bone.getPosition());

        NetworkUtils.send(rangeManager.getPlayerInRange(), teleport);
    }

    @Override
    public int getLeashId() {
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // Repeating the current holder sends nothing; since holder starts at 0, setHolder(0) on a
        // new point is a no-op.
        if (this.holder == holder)
            return;

        this.holder = holder;
        // Players already in range get the new holder at once; later spawns send it through the
        // holder field.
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
