/*
 * Keeps a nametag on a model bone as two packet-only fake entities: an invisible armor stand
 * riding a fake area effect cloud. Spawn sends the cloud, the stand and the riding link to players
 * in range of the model's owning entity. Update moves only the cloud, which carries the stand
 * along, and resends the stand's metadata so name changes made through the setters reach players.
 * Call initialize first, as update returns at once until it has run.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

import lombok.val;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;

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
     * False until initialize runs; update checks it before building any packet.
     */
    private boolean isInitialized = false;

    /**
     * setBone must run first so the range manager exists; both fake entities start at the bone's
     * position and only the stand is hidden.
     */
    public NametagPointImplB(ModelBone bone) {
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
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.cloud.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(),
                this.bone.getPosition().getZ());
        this.armorStand.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(),
                this.bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        val c1 = this.cloud.spawn();
        val c2 = this.cloud.meta();
        val c3 = this.armorStand.spawn();
        val c4 = this.armorStand.updateMeta(true);
        val c5 = this.cloud.addPassengers(this.armorStand.getEntityId());
        // Only the cloud's spawn packet is sent through the protocol-dependent path with the spawn
        // offset constant; the other four follow it as one batch.
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), c1,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), c2, c3, c4, c5);
    }

    @Override
    public void spawn(Player player) {
        val c1 = this.cloud.spawn();
        val c2 = this.cloud.meta();
        val c3 = this.armorStand.spawn();
        val c4 = this.armorStand.updateMeta(true);
        val c5 = this.cloud.addPassengers(this.armorStand.getEntityId());
        NetworkUtils.sendProtocolDependant(player, c1, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, c2, c3, c4, c5);
    }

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

    @Override
    public void update() {
        if (!this.isInitialized) return;

        Vector position = bone.getPosition();
        // Moves the stand's stored location in place to the bone position with no packet, keeping
        // it in step with the cloud it rides.
        this.armorStand.getLocation().zero().add(position);
        val c1 = this.cloud.updatePosition(position);
        val c2 = this.armorStand.updateMeta(false);
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), c1,
                PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), c2);
    }

    @Override
    public void setCustomName(String customName) {
        if (this.customName != null && this.customName.equals(customName)) return;

        this.customName = customName;
        this.armorStand.setCustomName(customName);
    }

    @Override
    public void setCustomNameVisible(boolean customNameVisible) {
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
        return this.cloud;
    }

    public FakeArmorStand getArmorStand() {
        return this.armorStand;
    }

}
