/*
 * Renders an item-holding bone as one invisible, full-size fake armor stand that shows the held
 * item in the display slot the bone gives. The constructor calls setBone(), which caches the bone
 * and its range manager, and then builds the stand. initialize() places the stand and enables
 * update(). spawn() sends spawn and metadata and queues the equipment, and update() sends
 * position, metadata and, when setModel() has marked it dirty, equipment. isC switches to
 * calibrated position packets and to the bone's exact rotation instead of the client
 * approximation.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import lombok.Getter;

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
     * Null when the bone is not an ItemHolder; the constructor reads its display slot.
     */
    private ItemHolder itemBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    @Getter
    private final FakeArmorStand armorStand;

    private ItemStack item;
    private boolean isItemDirty;

    private boolean isInitialized = false;
    /**
     * Fixed at construction; chooses both the rotation source and the position packet type.
     */
    private final boolean isC;

    public HandRendererImplAC(ModelBone bone, boolean isC) {
        setBone(bone);

        // Assigned before getBoneRotation() below, which branches on it.
        this.isC = isC;
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        // Always full size at first; setSmall() can change it later.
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
        // No item is built here; item stays null until setModel() supplies one.
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);
        NetworkUtils.send(rangeManager.getPlayerInRange(), spawn, meta);

        // The queued task reads item when it runs, so a setModel() made in between is what gets
        // sent.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player p) {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);
        NetworkUtils.send(p, spawn, meta);

        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(p, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        // Only one entity exists, so the destroy packet carries a single id.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void despawn(Player p) {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(p, packet);
    }

    @Override
    public void update() {
        if (!isInitialized) return;

        armorStand.setRotation(getBoneRotation());
        // Both position packets take the bone's yaw and position; only the calibrated variant is
        // used when isC is set.
        Packet<?> pos = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equip = null;
        // Equipment is resent only after setModel(), and the flag is cleared once the packet is
        // built.
        if (isItemDirty) {
            equip = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), pos, meta, equip);
    }

    @Override
    public void updateModel() {
        // Sends the equipment at once, without checking or clearing the dirty flag.
        PacketPlayOutEntityEquipment equip = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equip);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
    }

    @Override
    public void setModel(ItemStack itemStack) {
        item = itemStack;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        // A null result means there is no metadata packet to send.
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot display) {
        // Ignored before initialize(); until then the slot set by the constructor stays.
        if (!isInitialized)
            return;

        armorStand.setDisplay(display);
    }

    @Override
    public void createRealRenderer() {
        // The real renderer is created in the base entity's world with the current item.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // With isC set, the exact bone rotation is used and the approximation is never read.
        if (isC)
            return bone.getRotation();

        EulerAngle approxRot = bone.getClientAproxRotation();
        if (approxRot != null)
            return approxRot;
        return bone.getRotation();
    }
}
