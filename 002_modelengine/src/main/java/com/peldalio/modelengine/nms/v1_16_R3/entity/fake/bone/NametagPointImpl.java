/*
 * Places a name tag at a model bone by sending client-side packets for two fake entities: an
 * invisible armor stand, which holds the name, riding an area effect cloud. initialize creates
 * both entities from the bone's position and must run before spawn, despawn or the name setters,
 * which use them without a null check. spawn sends both entities, their metadata and the mount to
 * one player or to all players in range. update moves the cloud and sends armor stand metadata
 * each call. The name setters store their values here and on the stand without sending any
 * packets.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class NametagPointImpl implements NametagPoint {

    /**
     * Kept here as well as on the armor stand, so the getters answer without reading the fake
     * entity.
     */
    private String customName;
    private boolean customNameVisible;
    private ModelBone bone;
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    /**
     * Only update checks this flag.
     */
    private boolean isInitialized = false;

    public NametagPointImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // The range manager comes from the bone's model's modeled entity, and broadcasts go to its
        // in-range players.
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // The stand is made invisible before any spawn builds its metadata.
        armorStand.setInvisible(true);

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn();
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        // The mount packet refers to the ids of the entities spawned just before it in the same
        // batch.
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
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());

        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        Vector pos = bone.getPosition();
        // The stand's location is reset in place; only the cloud is teleported, and the stand
        // rides it.
        armorStand.getLocation().zero().add(pos);
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);
        // Armor stand metadata goes out on every update, so name changes set since the last call
        // reach viewers in range.
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorMeta);
    }

    @Override
    public void setCustomName(String name) {
        // Repeats are skipped only when a name is already stored: setting "Bob" twice returns here
        // the second time, but setting null while the stored name is null still passes it to the
        // stand.
        if (customName != null && customName.equals(name))
            return;

        customName = name;
        // No packet is sent here; viewers get the name through metadata sent later by spawn or
        // update.
        armorStand.setCustomName(name);
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        // This setter has no equality check, so each call passes the flag to the armor stand.
        customNameVisible = flag;
        armorStand.setCustomNameVisible(flag);
    }

    @Override
    public String getCustomName() {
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
