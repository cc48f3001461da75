/*
 * Marks a leash attachment at a model bone with one packet-only slime that is leashed to the
 * entity id stored in holder. The bone gives the position, and the range manager from its modeled
 * entity picks the receiving players. After initialize, each update sends one teleport, chosen by
 * isC between a calibrated and a plain position update. setHolder resends the leash only when the
 * id actually changes.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;

public class LeashPointImplAC implements LeashPoint {

    private ModelBone bone;
    /**
     * EMPTY until setBone, which the constructor runs first.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeSlime slime;

    /**
     * Entity id the slime is leashed to. It defaults to 0 until setHolder changes it, and spawn
     * sends a leash for whatever value it holds.
     */
    private int holder;

    private boolean isInitialized = false;

    /**
     * Fixed at construction; when true, update uses the calibrated teleport.
     */
    private final boolean isC;

    public LeashPointImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);
        this.isC = isC;
        // Created at the bone's position at construction time, and initialize moves it to the
        // bone's position at that later point.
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
        PacketPlayOutSpawnEntity spawn = this.slime.spawn();
        PacketPlayOutEntityMetadata meta = this.slime.meta();
        // Packets go out in spawn, metadata, leash order, so the leash refers to an entity spawned
        // earlier in the same batch.
        PacketPlayOutAttachEntity leash = this.slime.leash(this.holder);

        NetworkUtils.send(this.rangeManager.getPlayerInRange(), spawn, meta, leash);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawn = this.slime.spawn();
        PacketPlayOutEntityMetadata meta = this.slime.meta();
        PacketPlayOutAttachEntity leash = this.slime.leash(this.holder);

        NetworkUtils.send(player, spawn, meta, leash);
    }

    @Override
    public void despawn() {
        // Only the slime is destroyed, and the holder entity is left alone.
        PacketPlayOutEntityDestroy despawn = new PacketPlayOutEntityDestroy(this.slime.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), despawn);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy despawn = new PacketPlayOutEntityDestroy(this.slime.getEntityId());
        NetworkUtils.send(player, despawn);
    }

    @Override
    public void update() {
        // No teleport is sent before initialize.
        if (!this.isInitialized)
            return;

        PacketPlayOutEntityTeleport update = this.isC ? this.slime.updatePositionCalibrated(this.bone.getPosition())
                : this.slime.updatePosition(this.bone.getPosition());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), update);
    }

    @Override
    public int getLeashId() {
        // The leash id is the slime's entity id.
        return this.slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // An unchanged id sends nothing. For example, setHolder(0) on a fresh point sends no
        // packet because holder already starts at 0.
        if (this.holder == holder)
            return;

        this.holder = holder;
        PacketPlayOutAttachEntity leash = this.slime.leash(this.holder);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), leash);
    }

    public FakeSlime getSlime() {
        return this.slime;
    }

    @Override
    public int getHolder() {
        return this.holder;
    }
}
