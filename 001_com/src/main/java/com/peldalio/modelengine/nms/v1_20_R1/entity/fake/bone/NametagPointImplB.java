/*
 * Shows a model bone's nametag through an invisible fake armor stand that rides a fake area effect
 * cloud, sending packets to the players the model's range manager reports in range. The cloud
 * carries the position through teleports, while the stand mounted on it carries the name. So each
 * update moves the cloud and resends the stand's metadata. initialize must run before update sends
 * anything. The name setters only change the stand, for the next spawn or update to send.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class NametagPointImplB implements NametagPoint {

    private String customName;
    private boolean customNameVisible;
    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private boolean isInitialized = false;

    /**
     * setBone runs before the fakes exist, which works because it only sets bone and rangeManager.
     * Both fakes start at the bone's position at construction time, and the stand is made
     * invisible before any spawn packet is built.
     */
    public NametagPointImplB(ModelBone bone) {
        this.setBone(bone);
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(),
                bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(),
                bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Changing the bone also changes the range manager, so later packets go to the viewers of
        // the new bone's modeled entity. The fakes are only moved by initialize or update.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Reads the bone position again, as it may have moved after construction, and only then
        // enables update.
        this.cloud.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(), this.bone.getPosition().getZ());
        this.armorStand.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(), this.bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        // Cloud and stand are spawned with their metadata before the mount packet that puts the
        // stand on the cloud, because that packet uses both entity ids. The stand is spawned
        // without a yaw and carries no passengers of its own. Only the cloud spawn goes through
        // sendProtocolDependant with the spawn offset key.
        PacketPlayOutSpawnEntity cloud = this.cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = this.cloud.meta();
        PacketPlayOutSpawnEntity armorStand = this.armorStand.spawn();
        PacketPlayOutEntityMetadata meta = this.armorStand.updateMeta(true);
        PacketPlayOutMount mount = this.cloud.addPassengers(this.armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), cloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), cloudMeta, armorStand, meta, mount);
    }

    @Override
    public void spawn(Player player) {
        // Builds the same packets as spawn(), but sends them to this one player only.
        PacketPlayOutSpawnEntity cloud = this.cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = this.cloud.meta();
        PacketPlayOutSpawnEntity armorStand = this.armorStand.spawn();
        PacketPlayOutEntityMetadata meta = this.armorStand.updateMeta(true);
        PacketPlayOutMount mount = this.cloud.addPassengers(this.armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, cloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStand, meta, mount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the stand. The name fields are kept for a
        // later spawn.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(this.cloud.getEntityId(),
                this.armorStand.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(this.cloud.getEntityId(),
                this.armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Before initialize, neither the teleport nor the metadata is sent.
        if (!this.isInitialized)
            return;

        Vector pos = this.bone.getPosition();

        // The armor stand rides the cloud, so only its local location is kept in sync
        this.armorStand.getLocation().zero().add(pos);

        // The cloud teleport is sent with the update offset key. The stand gets only its metadata,
        // built after any setter calls, and no look packet, because a nametag needs no yaw.
        PacketPlayOutEntityTeleport cloud = this.cloud.updatePosition(pos);
        PacketPlayOutEntityMetadata armorStand = this.armorStand.updateMeta(false);

        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), cloud, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), armorStand);
    }

    @Override
    public void setCustomName(String customName) {
        // A repeated name is skipped. The null check makes the first call always apply, and a null
        // after a non-null name also applies, since equals(null) is false.
        if (this.customName != null && this.customName.equals(customName))
            return;
        this.customName = customName;
        this.armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
        // There is no equality check here, so every call is passed on to the stand.
        this.customNameVisible = customNameVisible;
        this.armorStand.setCustomNameVisible(customNameVisible);
    }

    @Override
    public String getCustomName() {
        return this.customName;
    }

    @Override
    public boolean isCustomNameVisible() {
        return this.customNameVisible;
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
