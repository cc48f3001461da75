/*
 * Shows an item-holding bone to nearby players as one invisible fake armor stand that wears the
 * item in the bone's display slot. After initialize, update sends the stand's position, metadata
 * and, when changed, its equipment to the players in range. The isC flag picks the calibrated
 * position update and the bone's plain rotation; without it, the stand uses the plain position
 * update and the client-approximated rotation when one exists. Spawn defers the equipment packet
 * to a ticker task, as the bone renderer does.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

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
     * Null when the bone is not an ItemHolder, yet the constructor reads its display slot, so the
     * bone must be one.
     */
    private ItemHolder itemBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    private boolean isItemDirty;

    private boolean isInitialized = false;
    private final boolean isC;

    public HandRendererImplAC(ModelBone bone, boolean isC) {
        // setBone must run first because the constructor reads itemBone below to choose the
        // display slot.
        setBone(bone);
        this.isC = isC;

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        // The stand starts full size whatever the bone's blueprint says; setSmall can change it
        // later.
        armorStand.setSmall(false);
        armorStand.setDisplay(itemBone.getDisplay());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // Only the position is reset; item stays whatever setModel last gave, and update stays
        // silent until this runs.
        isInitialized = true;
    }

    @Override
    public void spawn() {

        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                entity, metadata);

        // The lambda reads item when the task runs, so a setModel call made in between is what the
        // players receive.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {

        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);

        NetworkUtils.send(player, entity, metadata);

        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(item)));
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
        if (!isInitialized) return;
        armorStand.setRotation(getBoneRotation());

        // With isC the stand is moved by the calibrated update; otherwise by the plain one. Either
        // way one packet carries position and yaw.
        Packet<?> look = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment equipment = null;
        // Equipment is sent only after setModel marked the item dirty; otherwise null goes in its
        // place.
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                look, metadata, equipment);
    }

    @Override
    public void updateModel() {
        // Sends at once without clearing isItemDirty, so a pending change is also sent on the next
        // update.
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null) return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Slot changes made before initialize are dropped, so the stand keeps the slot chosen in
        // the constructor.
        if (!isInitialized) return;
        armorStand.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // With isC the client-approximated rotation is ignored.
        if (isC)
            return bone.getRotation();
        EulerAngle clientAproxRotation = bone.getClientAproxRotation();
        if (clientAproxRotation != null)
            return clientAproxRotation;
        return bone.getRotation();
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
