/*
 * Keeps a client-side nametag on a model bone: an invisible fake armor stand rides a fake area
 * effect cloud, and the stand's custom name is the shown text. initialize() creates both entities
 * at the bone's position. spawn and despawn send packets to one player or to everyone in the
 * RangeManager's range, and update() moves the cloud and resends the stand's metadata. Name and
 * visibility setters only change the stand's state; nothing is sent until the next update().
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class NametagPointImpl implements NametagPoint {

    /**
     * The last name given, used to skip repeated sets; null until a name is set.
     */
    private String customName;
    private boolean customNameVisible;
    private ModelBone bone;
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;
    /**
     * Only update() checks this flag; the setters and packet methods expect initialize() to have
     * run.
     */
    private boolean isInitialized = false;

    public NametagPointImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Resolved through the bone's model, so rebinding the bone also changes who receives
        // packets.
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setInvisible(true);
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        // Unlike the mount point, the stand is spawned without a yaw and no passenger mount is
        // sent.
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn();
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudSpawn, cloudMeta, armorSpawn, armorMeta, mount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn();
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(player, cloudSpawn, cloudMeta, armorSpawn, armorMeta, mount);
    }

    @Override
    public void despawn() {
        // Destroys both fake entities with one packet.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(new int[]{cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(new int[]{cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        Vector pos = bone.getPosition();
        // Copies the bone position into the stand's location vector in place.
        armorStand.getLocation().zero().add(pos);

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);
        // Metadata is resent on every update in place of a yaw packet, which is how a changed name
        // or visibility reaches players; spawn uses updateMeta(true), while here it is false.
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorMeta);
    }

    @Override
    public void setCustomName(String name) {
        // An equal name returns early. A null cached name always falls through, so the first call,
        // and any call after null was set, reach the stand.
        if (customName != null && customName.equals(name))
            return;

        customName = name;
        armorStand.setCustomName(name);
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        // Unlike setCustomName, there is no equality check, so the flag is always passed on to the
        // stand.
        customNameVisible = flag;
        armorStand.setCustomNameVisible(flag);
    }

    @Override
    public String getCustomName() {
        // Returns the cached field; the stand is not read.
        return customName;
    }

    @Override
    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
