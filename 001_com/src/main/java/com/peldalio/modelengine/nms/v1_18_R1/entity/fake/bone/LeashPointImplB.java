/*
 * Gives a model bone a leash attachment point made of a client-side slime riding a client-side
 * area effect cloud, with the slime's leash tied to the entity id in holder. Packets go to the
 * players in range of the bone's modeled entity. Position updates teleport only the cloud, and the
 * slime follows as its passenger. Its stored location is still kept in step with the bone. Both
 * spawn variants send the same packet sequence, to everyone in range or to one player.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeSlime;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class LeashPointImplB implements LeashPoint {

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeSlime slime;
    /**
     * Entity id the slime is leashed to; 0 until setHolder changes it, and spawn uses the stored
     * value.
     */
    private int holder;
    private boolean isInitialized = false;

    public LeashPointImplB(ModelBone bone) {
        setBone(bone);

        // Both entities start at the bone's position at construction; initialize moves them to
        // where the bone is later.
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        slime = new FakeSlime(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        slime.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity spawn = slime.spawn();
        PacketPlayOutEntityMetadata meta = slime.meta();

        // The slime is mounted on the cloud before the leash is attached. The packets are sent in
        // this order after both spawns, so each one refers to entities the client already has.
        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        // Only the cloud spawn uses the protocol-dependent sender with the spawn ride offset;
        // everything else goes out in a single plain send.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, spawn, meta, mount, leash);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity spawn = slime.spawn();
        PacketPlayOutEntityMetadata meta = slime.meta();

        PacketPlayOutMount mount = cloud.addPassengers(slime.getEntityId());
        PacketPlayOutAttachEntity leash = slime.leash(holder);

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, spawn, meta, mount, leash);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the slime.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(cloud.getEntityId(), slime.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(cloud.getEntityId(), slime.getEntityId());
        NetworkUtils.send(player, packet);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // The slime's stored location is updated in place and no packet is sent for it. The
        // teleport goes to the cloud, which the slime rides.
        Vector position = bone.getPosition();
        slime.getLocation().zero().add(position);

        PacketPlayOutEntityTeleport cloudTeleport = cloud.updatePosition(position);
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudTeleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
    }

    @Override
    public int getLeashId() {
        return slime.getEntityId();
    }

    @Override
    public void setHolder(int holder) {
        // An unchanged holder sends nothing; a new one is stored and the leash packet is sent
        // immediately.
        if (this.holder == holder)
            return;
        this.holder = holder;

        PacketPlayOutAttachEntity attach = slime.leash(holder);
        NetworkUtils.send(rangeManager.getPlayerInRange(), attach);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeSlime getSlime() {
        return slime;
    }

    @Override
    public int getHolder() {
        return holder;
    }
}
