/*
 * Gives a model bone a leash point made of one fake slime. The slime is spawned, leashed to a
 * holder entity id and moved only by packets sent to the players in range. The constructor builds
 * the slime at the bone's position, and initialize moves it there again and enables update. isC
 * picks whether update teleports with updatePositionCalibrated or updatePosition, and setHolder
 * resends the leash only when the holder id changes.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
     * Entity id the slime is leashed to; 0 until setHolder sets another, and sent with every
     * spawn.
     */
    private int holder;

    private boolean isInitialized = false;
    /**
     * Fixed at construction; true selects the calibrated position update in update.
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
        PacketPlayOutSpawnEntity slimeSpawn = slime.spawn();
        PacketPlayOutEntityMetadata slimeMeta = slime.meta();
        // The leash follows spawn and metadata in the same send, so the slime exists on the client
        // before it is attached.
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                slimeSpawn,
                slimeMeta,
                leash
        );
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
        // Only the slime id is destroyed; the holder entity is untouched.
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
        // Does nothing until initialize has run.
        if (!isInitialized) {
            return;
        }

        // isC picks the calibrated teleport; either way a single teleport packet is sent.
        PacketPlayOutEntityTeleport teleport = isC ? slime.updatePositionCalibrated(bone.getPosition())
                : slime.updatePosition(bone.getPosition());
        NetworkUtils.send(rangeManager.getPlayerInRange(), teleport);
    }

    @Override
    public int getLeashId() {
        // The slime's entity id serves as this point's leash id.
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // A repeated id sends nothing; for example setHolder(5) twice in a row sends one attach
        // packet, the second call returning here.
        if (this.holder == holder) {
            return;
        }

        // Stored before sending so later spawns leash to the new holder too.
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
