/*
 * Shows a nametag for a model bone through two fake entities: an invisible armor stand that holds
 * the name, mounted on an area-effect cloud that follows the bone. initialize creates both fakes
 * and must come before spawning, despawning and the name setters, and only update checks for this.
 * The setters change the cached values and the armor stand and send nothing themselves. Each
 * update sends the cloud's new position and the armor stand's metadata to the players in range,
 * and after spawning that metadata is the only packet that carries the stand's state.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class NametagPointImpl implements NametagPoint {

    private String customName;
    private boolean customNameVisible;

    private ModelBone bone;
    private RangeManager rangeManager;
    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;
    private boolean isInitialized = false;

    public NametagPointImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Swapping the bone also swaps the range manager, and with it the players who receive
        // every later packet.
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
        // Unlike the mount point, the armor stand here is spawned without the bone's yaw and no
        // passengers are mounted.
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn();
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        // The mount is sent last, so both fakes already exist on the client when it arrives.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, mount);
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
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(),
                armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(),
                armorStand.getEntityId());

        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        Vector pos = bone.getPosition();
        // The stored location is updated in place; only the cloud is teleported, and the stand
        // rides along on it.
        armorStand.getLocation().zero().add(pos);

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(pos);
        // Metadata is sent instead of a yaw, so name and visibility changes made through the
        // setters go out on the next update.
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorMeta);
    }

    @Override
    public void setCustomName(String name) {
        // Skips a repeat of the current name: calling with "Boss" twice changes the armor stand
        // only once. When the cached name is null, the call is always applied, and setting null
        // over an existing name is applied as well.
        if (customName != null && customName.equals(name))
            return;

        customName = name;
        armorStand.setCustomName(name);
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        // There is no equality check here, so every call is passed on to the armor stand.
        customNameVisible = flag;
        armorStand.setCustomNameVisible(flag);
    }

    @Override
    public String getCustomName() {
        // Returns the cached copy without asking the armor stand; it is null until a name has been
        // set.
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
