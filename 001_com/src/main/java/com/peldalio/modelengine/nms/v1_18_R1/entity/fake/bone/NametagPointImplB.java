/*
 * Shows a nametag that rides a fake area effect cloud following a model bone. The name sits on an
 * invisible fake armor stand mounted on the cloud. Spawn sends the cloud spawn through the
 * protocol-dependent sender, then the cloud metadata, the armor stand spawn and metadata, and one
 * mount packet. Update teleports only the cloud, keeps the armor stand's stored location in step,
 * and resends its metadata. Update does nothing until initialize has run, and the name setters
 * send nothing themselves.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
    /**
     * Only initialize sets this, so update stays silent before it has run.
     */
    private boolean isInitialized = false;

    public NametagPointImplB(ModelBone bone) {
        setBone(bone);

        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // The recipient players come from the bone's modeled entity, so changing the bone changes
        // who gets packets.
        rangeManager = this.bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Moves both entities to where the bone is now, not where it was at construction.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata rideMetaCloud = cloud.meta();

        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn();
        PacketPlayOutEntityMetadata rideMetaArmorStand = armorStand.updateMeta(true);

        // The only mount packet puts the armor stand on the cloud, so clients carry the name along
        // with the cloud.
        PacketPlayOutMount mount1 = cloud.addPassengers(armorStand.getEntityId());

        // The cloud spawn is sent first, with the spawn ride offset. The other packets follow in
        // order, and the mount comes last.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(),
                rideMetaCloud, spawnArmorStand, rideMetaArmorStand, mount1);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata rideMetaCloud = cloud.meta();

        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn();
        PacketPlayOutEntityMetadata rideMetaArmorStand = armorStand.updateMeta(true);

        PacketPlayOutMount mount1 = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player,
                spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, rideMetaCloud, spawnArmorStand, rideMetaArmorStand, mount1);
    }

    @Override
    public void despawn() {
        // Removes the cloud and the armor stand with a single packet.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized) return;

        Vector position = bone.getPosition();
        // The armor stand gets no position packet of its own, but its stored location is kept
        // equal to the bone position.
        armorStand.getLocation().zero().add(position);

        // Only the cloud is teleported, through the protocol-dependent sender with the update ride
        // offset.
        PacketPlayOutEntityTeleport updateCloud = cloud.updatePosition(position);
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                updateCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setCustomName(String name) {
        // An unchanged non-null name returns early. A null current name always falls through to
        // the armor stand.
        if (customName != null && customName.equals(name)) return;

        customName = name;
        armorStand.setCustomName(name);
    }

    @Override
    public void setCustomNameVisible(boolean flag) {
        // Applied every call, without the equality check used for the name.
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
