/*
 * Keeps one invisible client-only armor stand at a model bone's position to carry a name, with no
 * entity beneath it. initialize() reads the bone position again and enables update(), which sends
 * a position packet and the stand's metadata to players in range on each call. The name and
 * visibility setters only change the stand's stored state; in this class, metadata reaches clients
 * only through spawn and update.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;

public class NametagPointImplAC implements NametagPoint {

    @Getter private String customName;
    @Getter private boolean customNameVisible;

    private ModelBone bone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    @Getter private final FakeArmorStand armorStand;
    private boolean isInitialized;
    /**
     * Fixed at construction; when true, update() uses updatePositionCalibrated instead of
     * updatePosition.
     */
    private final boolean isC;

    public NametagPointImplAC(ModelBone bone, boolean isC) {
        this.isInitialized = false;
        // Runs before armorStand is created and sets the bone and rangeManager that every send
        // relies on.
        this.setBone(bone);
        this.isC = isC;

        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setInvisible(true);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnStand = this.armorStand.spawn();
        PacketPlayOutEntityMetadata standMetadata = this.armorStand.updateMeta(true);
        // Metadata follows the spawn in the same send, so the client already knows the entity id
        // when the metadata arrives.
        NetworkUtils.send(rangeManager.getPlayerInRange(), spawnStand, standMetadata);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnStand = this.armorStand.spawn();
        PacketPlayOutEntityMetadata standMetadata = this.armorStand.updateMeta(true);
        NetworkUtils.send(player, spawnStand, standMetadata);
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy despawnPacket = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), despawnPacket);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy despawnPacket = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(player, despawnPacket);
    }

    @Override
    public void update() {
        // Nothing is sent until initialize() has run.
        if (!isInitialized)
            return;

        // Both variants take the bone's current position; isC only chooses which one.
        Packet<?> updatePacket = isC ? armorStand.updatePositionCalibrated(bone.getPosition()) : armorStand.updatePosition(bone.getPosition());
        // Metadata is resent on every update with false, while spawn passes true.
        PacketPlayOutEntityMetadata standMetadata = this.armorStand.updateMeta(false);
        NetworkUtils.send(rangeManager.getPlayerInRange(), updatePacket, standMetadata);
    }

    @Override
    public void setCustomName(String name) {
        // Skips only an equal, non-null stored name. Setting "A" twice returns early on the second
        // call, but a null name is applied on every call because the stored null fails the first
        // check.
        if (this.customName != null && this.customName.equals(name))
            return;
        this.customName = name;

        this.armorStand.setCustomName(name);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        // There is no equality check here, so every call reaches the stand.
        this.customNameVisible = visible;

        this.armorStand.setCustomNameVisible(visible);
    }
}
