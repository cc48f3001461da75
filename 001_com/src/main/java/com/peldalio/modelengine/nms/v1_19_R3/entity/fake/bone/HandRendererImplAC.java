/*
 * Renders an item-holding bone as one fake invisible armor stand, which holds the bone's item in
 * the display slot the bone reports. initialize places the stand and lets update run; update then
 * sends position and metadata to players in range, plus equipment when setModel has marked the
 * item dirty. The isC flag selects the calibrated position update and the bone's real rotation;
 * otherwise the plain position update and the client approximate rotation are used. Spawning sends
 * the stand and its metadata, then queues the equipment on the model ticker.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class HandRendererImplAC implements HandRenderer {
    private ModelBone bone;
    /**
     * Null when the bone is not an ItemHolder; the constructor reads its display slot from this
     * field.
     */
    private ItemHolder itemBone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;
    /**
     * Null until setModel is called; every equipment packet sends whatever this field holds.
     */
    private ItemStack item;
    private boolean isItemDirty;

    private boolean isInitialized = false;

    /**
     * Chosen at construction and never changed; it selects calibrated positioning and real
     * rotation.
     */
    private final boolean isC;

    public HandRendererImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);

        this.isC = isC;

        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setRotation(this.getBoneRotation());
        this.armorStand.setInvisible(true);
        // Hand stands start full size; setSmall can change that later.
        this.armorStand.setSmall(false);
        this.armorStand.setDisplay(this.itemBone.getDisplay());
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.armorStand.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(), this.bone.getPosition().getZ());

        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        // The two spawn variants differ only in recipients: every player in range, or one player.
        PacketPlayOutSpawnEntity entity = this.armorStand.spawn(this.bone.getYaw());
        PacketPlayOutEntityMetadata metadata = this.armorStand.updateMeta(true);

        NetworkUtils.send(this.rangeManager.getPlayerInRange(), entity, metadata);

        // The equipment is sent in a queued task, after the entity is spawned
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(this.rangeManager.getPlayerInRange(),
                this.armorStand.updateEquipment(this.item)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity entity = this.armorStand.spawn(this.bone.getYaw());
        PacketPlayOutEntityMetadata metadata = this.armorStand.updateMeta(true);

        NetworkUtils.send(player, entity, metadata);

        // The equipment is sent in a queued task, after the entity is spawned
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player,
                this.armorStand.updateEquipment(this.item)));
    }

    @Override
    public void despawn() {
        // Only the stand's id is destroyed, since this renderer has no cloud or mount.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(this.armorStand.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(this.armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Nothing is sent before initialize.
        if (!this.isInitialized)
            return;

        this.armorStand.setRotation(this.getBoneRotation());
        // Both position methods take the yaw and the position and return one packet that moves the
        // stand; calibrated bones use the calibrated form.
        Packet packet = this.isC ? this.armorStand.updatePositionCalibrated(this.bone.getYaw(), this.bone.getPosition()) :
                this.armorStand.updatePosition(this.bone.getYaw(), this.bone.getPosition());
        PacketPlayOutEntityMetadata metadata = this.armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment equipment = null;
        // Equipment stays null unless setModel has changed the item since the last send.
        if (this.isItemDirty) {
            equipment = this.armorStand.updateEquipment(this.item);
            this.isItemDirty = false;
        }

        NetworkUtils.send(this.rangeManager.getPlayerInRange(), packet, metadata, equipment);
    }

    @Override
    public void updateModel() {
        // Sends the item at once without touching the dirty flag.
        PacketPlayOutEntityEquipment equipment = this.armorStand.updateEquipment(this.item);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean isSmall) {
        this.armorStand.setSmall(isSmall);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        this.isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean isGlowing) {
        this.armorStand.setGlowing(isGlowing);
        PacketPlayOutEntityMetadata metadata = this.armorStand.updateMeta(false);
        if (metadata == null)
            return;

        NetworkUtils.send(this.rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Calls before initialize are dropped, so the slot set in the constructor stays until
        // then.
        if (!this.isInitialized)
            return;

        this.armorStand.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        this.armorStand.createRealRenderer(this.bone.getActiveModel().getModeledEntity().getBase().getWorld(), this.item);
    }

    private EulerAngle getBoneRotation() {
        if (this.isC)
            return this.bone.getRotation(); // Get REAL rotation for calibrated

        // Other bones prefer the client approximate rotation and fall back to the real one when it
        // is null.
        EulerAngle clientAproxRotation = this.bone.getClientAproxRotation();
        if (clientAproxRotation != null)
            return clientAproxRotation;
        return this.bone.getRotation();
    }
}
