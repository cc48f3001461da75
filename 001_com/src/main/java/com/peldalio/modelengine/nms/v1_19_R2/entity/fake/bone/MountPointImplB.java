/*
 * Shows a mount point at a model bone to players only through packets: an invisible fake armor
 * stand rides a fake area effect cloud, and the real passenger entities are stacked on the armor
 * stand. setBone stores the bone and the range manager whose in-range players receive every
 * broadcast packet. initialize moves both fakes to the bone and unlocks update, which teleports
 * the cloud and turns the armor stand to the bone's yaw. Each passenger change resends the whole
 * passenger set from a concurrent set that spawn also reads, so viewers who spawn later see riders
 * added earlier.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class MountPointImplB implements MountPoint {

    /**
     * Backed by a concurrent hash set, so spawn and getPassengers can iterate it while another
     * caller changes it without a ConcurrentModificationException; adding the same entity twice
     * keeps one entry.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();

    private ModelBone bone;
    /**
     * Placeholder until setBone, which the constructor calls first, replaces it with the modeled
     * entity's range manager.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private boolean isInitialized = false;

    public MountPointImplB(ModelBone bone) {
        this.setBone(bone);
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // Only the armor stand is made invisible here; any hiding of the cloud is left to its own
        // metadata from cloud.meta().
        armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Re-read on every bone swap so broadcasts follow the viewers of the entity that owns the
        // new bone's model.
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // Until this flag is set, update sends nothing, so no teleport or look packet goes out for
        // fakes a client may not have spawned.
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnPacket = cloud.spawn();
        PacketPlayOutEntityMetadata metaPacket = cloud.meta();
        // Spawned facing the bone's current yaw so it is already turned correctly before the first
        // update.
        PacketPlayOutSpawnEntity armorstandSpawnPacket = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorstandMetaPacket = armorStand.updateMeta(true);

        // Puts the armor stand on the cloud; the next packet puts the stored passengers on the
        // armor stand, giving the chain cloud, armor stand, passengers.
        PacketPlayOutMount mountPacket = cloud.addPassengers(armorStand.getEntityId());

        PacketPlayOutMount stackingPacket = armorStand.addPassengers(passengers);
        // The cloud spawn goes first and through the protocol-dependent path with the spawn offset
        // constant, because the metadata and mount packets sent next refer to the cloud's entity
        // id.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnPacket, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), metaPacket, armorstandSpawnPacket, armorstandMetaPacket, mountPacket, stackingPacket);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnPacket = cloud.spawn();
        PacketPlayOutEntityMetadata metaPacket = cloud.meta();
        PacketPlayOutSpawnEntity armorstandSpawnPacket = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorstandMetaPacket = armorStand.updateMeta(true);

        PacketPlayOutMount mountPacket = cloud.addPassengers(armorStand.getEntityId());

        PacketPlayOutMount stackingPacket = armorStand.addPassengers(passengers);
        NetworkUtils.sendProtocolDependant(player, spawnPacket, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, metaPacket, armorstandSpawnPacket, armorstandMetaPacket, mountPacket, stackingPacket);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both fakes; the real passenger entities are not destroyed and
        // stay in the set for a later spawn.
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(new int[] {cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroyPacket);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(new int[] {cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(player, destroyPacket);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        Vector position = bone.getPosition();
        // Only the server-side location of the armor stand is overwritten in place (zeroed, then
        // set to the bone position); it gets no movement packet because it rides the cloud that is
        // teleported next.
        armorStand.getLocation().zero().add(position);
        PacketPlayOutEntityTeleport teleportPacket = cloud.updatePosition(position);

        PacketPlayOutEntity.PacketPlayOutEntityLook rotationPacket = armorStand.updateYaw(bone.getYaw(), false);
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleportPacket, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), rotationPacket);
    }

    @Override
    public void addPassengers(Entity... passengers) {
        // Entities already present are not added again.
        this.passengers.addAll(Arrays.asList(passengers));

        // The mount packet carries the full current passenger set, not just the entities added in
        // this call.
        PacketPlayOutMount stackingPacket = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), stackingPacket);
    }

    @Override
    public void removePassengers(Entity... passengers) {
        // Entities not in the set are ignored.
        Arrays.asList(passengers).forEach(this.passengers::remove);

        // Removal is expressed by resending the mount packet with only the remaining passengers,
        // which replaces the armor stand's rider list on the client.
        PacketPlayOutMount stackingPacket = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), stackingPacket);
    }

    @Override
    public void clearPassengers() {
        passengers.clear();

        // With the set now empty, the mount packet leaves the armor stand with no riders for
        // in-range players.
        PacketPlayOutMount stackingPacket = armorStand.addPassengers(passengers);
        NetworkUtils.send(rangeManager.getPlayerInRange(), stackingPacket);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns a snapshot, so callers cannot change the set and do not see later changes.
        return ImmutableSet.copyOf(passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
