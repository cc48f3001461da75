/*
 * Shows a VFX item to players through packets alone: a fake area effect cloud and an invisible
 * armor stand are built at the VFX position, the stand is mounted on the cloud and the item goes
 * in the stand's head slot. initialize() must run before the item setters, because it creates the
 * item that setColor, setData and setEnchant edit. Those setters, like setModel and
 * setModelVisible, only change local state and raise isItemDirty. update() then sends position,
 * yaw, metadata and, once per change, the head item. Packets go to rangeManager's players in range
 * or to a single given player.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

import java.util.UUID;

import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

public class VFXRendererImpl implements VFXRenderer {
    /**
     * Sent in place of item while the model is hidden, so hiding changes what players see without
     * losing the stored item or its color, data and enchant.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);
    private final VFX vfx;
    private final RangeManager rangeManager;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Raised by every item or visibility change and cleared only in update(), which then sends the
     * head item once; updateModel() and the spawn methods send the item without clearing it.
     */
    private boolean isItemDirty;
    /**
     * Last applied color and enchant state, compared in setColor and setEnchant so repeated calls
     * with the same value skip the item work and leave the dirty flag alone.
     */
    private Color color;
    private boolean isEnchant;
    private boolean isModelVisible = true; // Programmatically hide models

    /**
     * Both fake entities start at the VFX position with the same small flag and HEAD display slot;
     * no item is made here, so initialize() has to run before any item setter.
     */
    public VFXRendererImpl(VFX vfx) {
        this.vfx = vfx;
        this.rangeManager = vfx.getRangeManager();

        Vector position = vfx.getPosition();
        boolean small = vfx.isSmall();

        cloud = new FakeAreaEffectCloud(position.getX(), position.getY(), position.getZ());
        cloud.setSmall(small);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(position.getX(), position.getY(), position.getZ());
        armorStand.setRotation(vfx.getRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(small);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void initialize() {
        Vector position = vfx.getPosition();
        // Moves both entities back to the current VFX position, so a later initialize() also picks
        // up any movement since construction.
        cloud.setLocation(position.getX(), position.getY(), position.getZ());
        armorStand.setLocation(position.getX(), position.getY(), position.getZ());

        // A fresh base item replaces any previous one, which drops a model set earlier through
        // setModel.
        this.item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // The cached values are reset to match the fresh item, so the setters apply the vfx values.
        this.color = null;
        this.isEnchant = false;

        // setModelVisible runs last and always raises isItemDirty, even when setData returned
        // early, so the next update() sends the rebuilt item.
        setColor(vfx.getColor());
        setData(vfx.getData());
        setEnchant(vfx.isEnchant());
        setModelVisible(vfx.isVisible());
    }

    @Override
    public void spawn() {
        // The mount packet names both entity ids, so it is sent after both spawn packets; the
        // cloud spawn goes through the protocol-dependant send with the spawn ride offset.
        PacketPlayOutSpawnEntity spawnCloudPacket = cloud.spawn();
        PacketPlayOutEntityMetadata metaDataCloudPacket = cloud.meta();
        PacketPlayOutSpawnEntity spawnArmorStandPacket = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata metaDataArmorStandPacket = armorStand.updateMeta(true);
        PacketPlayOutMount passengerPacket = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnCloudPacket, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), metaDataCloudPacket, spawnArmorStandPacket, metaDataArmorStandPacket, passengerPacket);

        // The head item goes out on a later ticker task, and the lambda reads item, isModelVisible
        // and the players in range when it runs, not when spawn() is called.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ?  item : empty)));
    }

    @Override
    public void spawn(Player player) {
        // Same packets and order as spawn(), sent only to the given player; its head item also
        // waits for a ticker task.
        PacketPlayOutSpawnEntity spawnCloudPacket = cloud.spawn();
        PacketPlayOutEntityMetadata metaDataCloudPacket = cloud.meta();
        PacketPlayOutSpawnEntity spawnArmorStandPacket = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata metaDataArmorStandPacket = armorStand.updateMeta(true);
        PacketPlayOutMount passengerPacket = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, spawnCloudPacket, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, metaDataCloudPacket, spawnArmorStandPacket, metaDataArmorStandPacket, passengerPacket);

        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the armor stand riding it.
        PacketPlayOutEntityDestroy despawnPacket = new PacketPlayOutEntityDestroy(
                cloud.getEntityId(), armorStand.getEntityId()
        );

        NetworkUtils.send(rangeManager.getPlayerInRange(), despawnPacket);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy despawnPacket = new PacketPlayOutEntityDestroy(
                cloud.getEntityId(), armorStand.getEntityId()
        );

        NetworkUtils.send(player, despawnPacket);
    }

    @Override
    public void update() {
        // The armor stand's rotation and stored location are changed in place, the location zeroed
        // and then set to the VFX position; only the cloud gets a teleport packet, sent with the
        // update ride offset.
        armorStand.setRotation(vfx.getRotation());
        armorStand.getLocation().zero().add(vfx.getPosition());
        PacketPlayOutEntityTeleport posPacket = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook rotPacket = armorStand.updateYaw(vfx.getYaw(), false);
        PacketPlayOutEntityMetadata metaDataPacket = armorStand.updateMeta(false);

        // equipPacket stays null unless an item change is pending, and clearing the flag here
        // means each change is sent once.
        PacketPlayOutEntityEquipment equipPacket = null;
        if (isItemDirty) {
            equipPacket = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), posPacket, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), rotPacket, metaDataPacket, equipPacket);
    }

    @Override
    public void updateModel() {
        // Sends the head item every time and leaves isItemDirty as it is, so a pending change is
        // sent again by the next update().
        PacketPlayOutEntityEquipment equipPacket = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipPacket);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    /**
     * Map the item to this rendered entity
     * @param item item to use
     */
    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        this.isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean isModelVisible) {
        this.isModelVisible = isModelVisible;
        this.isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        // No packet is sent when updateMeta(false) gives null.
        PacketPlayOutEntityMetadata metaDataPacket = armorStand.updateMeta(false);
        if (metaDataPacket == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), metaDataPacket);
    }

    @Override
    public void setColor(Color color) {
        // After initialize() this.color is null, so the first color always applies; later calls
        // with an equal color return here.
        if (color.equals(this.color))
            return;

        this.color = color;

        // The base item type writes the color into the meta from getItemMeta, which is then stored
        // back on the item.
        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();

        baseItemEnum.color(meta, color);

        item.setItemMeta(meta);

        this.isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;

        this.isEnchant = isEnchant;
        // Level 1 vanishing curse is added through addUnsafeEnchantment, which skips Bukkit's
        // applicability checks.
        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);

        this.isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        // When the item has no meta, nothing changes and isItemDirty stays as it was.
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;

        meta.setCustomModelData(data);
        item.setItemMeta(meta);

        this.isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Uses the world of the VFX base and the item players currently see, which is AIR while
        // the model is hidden.
        armorStand.createRealRenderer(vfx.getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        // The armor stand's UUID is the one reported for this renderer.
        return armorStand.getUuid();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
