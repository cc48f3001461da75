/*
 * Marks a leash end at a bone with one fake slime that is leashed to a holder entity id. spawn()
 * sends the slime's spawn, metadata and attach packets for the current holder. Each update()
 * teleports the slime to the bone's position, and uses the calibrated variant when isC is true.
 * setHolder sends a new attach packet only when the id changes. The bone's range manager picks who
 * receives the packets.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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
     * Entity id the slime is leashed to. It defaults to 0, so spawning before setHolder attaches
     * the leash to id 0.
     */
    private int holder;

    private boolean isInitialized = false;
    /**
     * Fixed at construction, and chooses which teleport method update uses.
     */
    private final boolean isC;

    public LeashPointImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);
        this.isC = isC;
        // The slime starts at the bone's position at construction time.
        slime = new FakeSlime(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Moves the slime to the bone's current position and turns on update().
        slime.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        // The attach uses whatever holder is stored now, so a late joiner sees the current leash.
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(), slimeSpawn, slimeMeta, leash);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        NetworkUtils.send(player, slimeSpawn, slimeMeta, leash);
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
        // Does nothing before initialize().
        if (!isInitialized)
            return;

        // A true isC picks updatePositionCalibrated, and false picks updatePosition. Both take
        // only the position, not the yaw.
        PacketPlayOutEntityTeleport teleport = isC ? slime.updatePositionCalibrated(bone.getPosition()) : slime.updatePosition(bone.getPosition());
        NetworkUtils.send(rangeManager.getPlayerInRange(), teleport);
    }

    @Override
    public int getLeashId() {
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // A repeated id sends nothing. For example, setHolder(0) on a fresh point returns here
        // because holder already defaults to 0.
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
