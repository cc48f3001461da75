/*
 * Draws an item held by a model bone for nearby players as a single packet-only invisible armor
 * stand that shows the item in the bone's display slot. The bone must be an ItemHolder, because
 * the constructor reads its display slot. initialize places the stand and enables update and
 * setDisplay. Spawning sends the stand and then queues its equipment, and update sends position,
 * metadata and, after setModel, the equipment. The isC flag switches both the position packet and
 * the rotation source.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class HandRendererImplAC implements HandRenderer {

    private ModelBone bone;
    private ItemHolder itemBone;
    /**
     * Receives every broadcast packet; replaced in setBone with the modeled entity's range
     * manager.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;
    private ItemStack item;

    private boolean isItemDirty;
    private boolean isInitialized = false;
    /**
     * Fixed at construction: true selects updatePositionCalibrated and the bone's plain rotation,
     * false selects updatePosition and the client approximate rotation when present.
     */
    private final boolean isC;

    public HandRendererImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        this.isC = isC;
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        // Hand items start full size; setSmall can change this later.
        armorStand.setSmall(false);
        armorStand.setDisplay(itemBone.getDisplay());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // Until this runs, update and setDisplay do nothing.
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity armorStandPacketSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandPacketMeta = armorStand.updateMeta(true);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandPacketSpawn, armorStandPacketMeta);
        // Equipment is queued on the model ticker after spawn and metadata; the lambda reads item
        // when it runs.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity armorStandPacketSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandPacketMeta = armorStand.updateMeta(true);
        NetworkUtils.send(player, armorStandPacketSpawn, armorStandPacketMeta);
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        // Only the stand exists, so the destroy packet carries a single id.
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroyPacket);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(player, destroyPacket);
    }

    @Override
    public void update() {
        if(!isInitialized)
            return;
        armorStand.setRotation(getBoneRotation());

        // There is no cloud to ride, so the stand itself is moved each update with the bone's yaw
        // and position.
        Packet<?> packet = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) : armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata armorStandPacketMeta = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment armorStandPacketItem = null;

        // The equipment packet is built only after setModel, and the flag is cleared so each
        // change is sent once.
        if (isItemDirty) {
            armorStandPacketItem = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), packet, armorStandPacketMeta, armorStandPacketItem);
    }

    @Override
    public void updateModel() {
        // Sends the current item now, whatever isItemDirty says, and leaves the flag as it is.
        PacketPlayOutEntityEquipment armorStandPacketItem = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandPacketItem);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        // The new item goes out on the next update.
        this.item = item;
        this.isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        // Glowing is pushed at once, whenever updateMeta yields a metadata packet.
        PacketPlayOutEntityMetadata armorStandPacketMeta = armorStand.updateMeta(false);
        if(armorStandPacketMeta == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandPacketMeta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Slot changes before initialize are dropped; after it the slot is set on the stand and no
        // packet is sent here.
        if(!isInitialized)
            return;
        armorStand.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        // Builds a real entity in the base entity's world holding the current item.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // With isC the client approximation is skipped entirely.
        if(isC)
            return bone.getRotation();
        EulerAngle toOut = bone.getClientAproxRotation();
        if(toOut != null)
            return toOut;
        return bone.getRotation();
    }

    public FakeArmorStand getArmorStand() { return armorStand; }
}
