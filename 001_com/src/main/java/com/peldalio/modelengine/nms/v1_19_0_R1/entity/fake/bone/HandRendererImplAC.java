/*
 * Shows an item held by a model bone using a single invisible, full-size armor stand, which wears
 * the item in the slot taken from the bone's display. The isC flag is fixed at construction and
 * picks both the position packet, calibrated or plain, and the rotation source. The lifecycle
 * follows the bone renderer: initialize() must run before update() sends anything. setModel marks
 * the item dirty, and the next update() sends its equipment once. spawn() queues the equipment
 * packet on the model ticker, and despawn() destroys the stand for all players in range or for a
 * single player.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
     * Null when the bone is not an ItemHolder; the constructor reads its display without a check.
     */
    private ItemHolder itemBone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;

    private ItemStack item;
    private boolean isItemDirty;

    private boolean isInitialized = false;
    private final boolean isC;

    public HandRendererImplAC (ModelBone bone, boolean isC) {
        setBone(bone);

        // Must be assigned before getBoneRotation() runs on the next lines, because that method
        // reads it.
        this.isC = isC;

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(false);
        armorStand.setDisplay(itemBone.getDisplay());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // Sets only the location; item stays null until setModel supplies one.
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), entity, metadata);
        // Queued so the equipment packet follows the spawn packets; item is read when the task
        // runs.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);

        NetworkUtils.send(player, entity, metadata);
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // One packet carries both yaw and position; the calibrated variant is used only when isC
        // is true.
        Packet packet = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) : armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipment = null;
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), packet, metadata, equipment);
    }

    @Override
    public void updateModel() {
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(item);
        // Sends unconditionally and leaves isItemDirty untouched.
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
    }

    @Override
    public void setModel(ItemStack itemStack) {
        this.item = itemStack;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean isGlowing) {
        armorStand.setGlowing(isGlowing);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        // Nothing is sent when updateMeta returns null.
        if (metadata == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Calls made before initialize() are ignored; the slot change itself sends no packet.
        if (!isInitialized)
            return;

        armorStand.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // With isC set, the exact bone rotation is always used, and the client-approximate one is
        // ignored.
        if (isC) {
            return bone.getRotation();
        }

        // Otherwise, as in the bone renderer, the client-approximate rotation wins when the bone
        // provides one.
        EulerAngle clientAproxRotation = bone.getClientAproxRotation();
        if (clientAproxRotation != null)
            return clientAproxRotation;

        return bone.getRotation();
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
