/*
 * Keeps a mount point attached to a model bone as two client-side entities that exist only as
 * packets: a fake area effect cloud with an invisible fake armor stand riding it, and the real
 * passenger entities riding the stand. The bone supplies the position and yaw, and the range
 * manager taken from the bone's modeled entity decides which players receive most packets. Call
 * initialize before update: update sends nothing until then. Passenger changes are kept in a
 * concurrent set, and the whole set is resent to the stand on each change.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

import java.util.Arrays;
import java.util.Set;

import lombok.val;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class MountPointImplB implements MountPoint {

    /**
     * Concurrent set, so a duplicate entity is stored once and the set can be changed while
     * another thread copies it in getPassengers.
     */
    private final Set<Entity> passengers = Sets.newConcurrentHashSet();
    private ModelBone bone;
    /**
     * Starts as RangeManager.EMPTY but is replaced by setBone in the constructor before any packet
     * is built.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    /**
     * Set only by initialize; until then update returns at once.
     */
    private boolean isInitialized = false;

    /**
     * setBone runs first so the range manager is ready. Both fake entities start at the bone's
     * current position, and only the armor stand is made invisible.
     */
    public MountPointImplB(ModelBone bone) {
        setBone(bone);

        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(),
                bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(),
                bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // The player set used for broadcasts comes from the model's owning entity, so swapping to
        // a bone of another model also changes who receives packets.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    /**
     * Moves both fake entities to where the bone is now, since the bone may have moved after
     * construction, and then enables update.
     */
    @Override
    public void initialize() {
        this.cloud.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(),
                this.bone.getPosition().getZ());
        this.armorStand.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(),
                this.bone.getPosition().getZ());
        this.isInitialized = true;
    }

    /**
     * Builds the whole stack for every player in range: the cloud, its metadata, the stand with
     * the bone's yaw, the stand's metadata, the stand riding the cloud, then the stored passengers
     * riding the stand.
     */
    @Override
    public void spawn() {
        val c1 = this.cloud.spawn();
        val c2 = this.cloud.meta();
        val c3 = this.armorStand.spawn(bone.getYaw());
        val c4 = this.armorStand.updateMeta(true);
        // The rider packets come after both spawn packets, so the ids they name already exist when
        // they are listed.
        val c5 = this.cloud.addPassengers(this.armorStand.getEntityId());
        val c6 = this.armorStand.addPassengers(this.passengers);
        // Only the cloud's spawn packet goes through the protocol-dependent send with the spawn
        // offset constant; the other five go out together after it.
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), c1,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), c2, c3, c4, c5, c6);
    }

    /**
     * Same packets as spawn(), built fresh and sent to one player, for example one who just came
     * into range.
     */
    @Override
    public void spawn(Player player) {
        val c1 = this.cloud.spawn();
        val c2 = this.cloud.meta();
        val c3 = this.armorStand.spawn(bone.getYaw());
        val c4 = this.armorStand.updateMeta(true);
        val c5 = this.cloud.addPassengers(this.armorStand.getEntityId());
        val c6 = this.armorStand.addPassengers(this.passengers);
        NetworkUtils.sendProtocolDependant(player, c1, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, c2, c3, c4, c5, c6);
    }

    /**
     * One destroy packet removes both fake entities. The passenger set is kept, so a later spawn
     * rebuilds the stack with the same riders.
     */
    @Override
    public void despawn() {
        NetworkUtils.send(this.rangeManager.getPlayerInRange(),
                new PacketPlayOutEntityDestroy(this.cloud.getEntityId(), this.armorStand.getEntityId()));
    }

    @Override
    public void despawn(Player player) {
        NetworkUtils.send(player,
                new PacketPlayOutEntityDestroy(this.cloud.getEntityId(), this.armorStand.getEntityId()));
    }

    /**
     * Runs each tick-style refresh: only the cloud's position and the stand's yaw are sent, and
     * the stand follows because it rides the cloud.
     */
    @Override
    public void update() {
        if (!this.isInitialized) return;

        Vector position = bone.getPosition();
        // Moves the stand's stored location in place to the bone position without sending a
        // packet, so later packets built from that location match the cloud.
        this.armorStand.getLocation().zero().add(position);
        val c1 = this.cloud.updatePosition(position);
        val c2 = this.armorStand.updateYaw(bone.getYaw(), false);
        // Uses the update offset constant, unlike the spawn path.
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), c1,
                PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), c2);
    }

    /**
     * Merges the new entities into the set, then resends the full rider list of the stand to
     * players in range. An empty call still sends a packet.
     */
    @Override
    public void addPassengers(Entity... entitys) {
        this.passengers.addAll(Arrays.asList(entitys));
        val c1 = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), c1);
    }

    @Override
    public void removePassengers(Entity... entitys) {
        Arrays.asList(entitys).forEach(this.passengers::remove);
        // The rider packet is rebuilt from the remaining set, so removed entities drop off the
        // stand on the client.
        val c1 = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), c1);
    }

    @Override
    public void clearPassengers() {
        this.passengers.clear();
        // Sends a rider packet built from the now empty set, which removes every rider on the
        // client.
        val c1 = armorStand.addPassengers(this.passengers);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), c1);
    }

    @Override
    public Set<Entity> getPassengers() {
        // Returns a snapshot, so callers cannot change the live set and later changes do not show
        // in it.
        return ImmutableSet.copyOf(this.passengers);
    }

    public FakeAreaEffectCloud getCloud() {
        return this.cloud;
    }

    public FakeArmorStand getArmorStand() {
        return this.armorStand;
    }

}
