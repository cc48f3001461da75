/*
 * Renders an item-holding bone as one invisible armor stand that shows the item in the display
 * slot the bone reports. initialize places the stand and unlocks update. spawn sends the spawn and
 * metadata packets and queues the equipment packet on the model ticker; update sends position and
 * metadata, plus the item only when setModel has marked it dirty. The isC flag, fixed at
 * construction, switches to calibrated position packets and to the bone's own rotation instead of
 * the client approximation.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class HandRendererImplAC implements HandRenderer {

    // Base
    private ModelBone bone;
    /**
     * Null when the bone is not an ItemHolder, yet the constructor reads its display slot without
     * a check.
     */
    private ItemHolder itemBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;

    // Item Properties
    private ItemStack item;
    private boolean isItemDirty;

    private boolean isInitialized = false;

    /**
     * Chooses the calibrated position packet in update and the bone's own rotation in
     * getBoneRotation.
     */
    private final boolean isC;

    /**
     * setBone runs first because itemBone and rangeManager are needed below, while isC is set
     * before getBoneRotation reads it.
     */
    public HandRendererImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        this.isC = isC;

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        // Always full size at construction; setSmall can change this later.
        armorStand.setSmall(false);
        armorStand.setDisplay(itemBone.getDisplay());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        itemBone = bone instanceof ItemHolder i ? i : null;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // There is no vehicle here, so the stand spawns directly with the bone's yaw and full
        // metadata.
        PacketPlayOutSpawnEntity spawnProjectile = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta2 = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawnProjectile, meta2);

        // Queued on the model ticker, so the lambda sends whatever item is held when it runs.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnProjectile = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta2 = armorStand.updateMeta(true);

        NetworkUtils.send(player, spawnProjectile, meta2);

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
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // With nothing to ride, the stand carries its own position and yaw in one packet, and isC
        // picks the calibrated variant.
        Packet positionUpdate = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) : armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment equip = null;

        // The item is only resent after setModel, and the flag is cleared so each change is sent
        // once.
        if (isItemDirty) {
            equip = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), positionUpdate, meta, equip);
    }

    @Override
    public void updateModel() {
        // Sends the current item without checking or clearing isItemDirty.
        PacketPlayOutEntityEquipment equip = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equip);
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
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Before initialize the new slot is dropped, so the stand keeps the slot set in the
        // constructor.
        if (!isInitialized)
            return;

        armorStand.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        // The world comes from the modeled entity's base, and the item is passed as currently
        // held.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // With isC the bone's own rotation is used and the client approximation is skipped.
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
