/*
 * Shows a VFX to players through packets for two client-side entities: an invisible armor stand
 * that rides an area effect cloud, with the model item sent as the stand's equipment. initialize
 * builds the item from the generator's base item type and applies the VFX's color, data, enchant
 * and visibility to it. spawn sends spawn, metadata and mount packets, then queues the equipment
 * packet. update sends position, yaw and metadata on every call, but sends equipment only when a
 * setter has set isItemDirty. setColor, setEnchant and setData edit item, so initialize must run
 * before them.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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
     * AIR stack sent as equipment in place of item while isModelVisible is false, so the model can
     * be hidden without discarding item.
     */
    private final static ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    /**
     * Null until initialize; setColor, setEnchant and setData dereference it, so calling them
     * earlier throws NullPointerException.
     */
    private ItemStack item;
    /**
     * Set by every setter that changes what the armor stand should wear; only update clears it,
     * right after it builds the equipment packet.
     */
    private boolean isItemDirty;
    /**
     * Last color applied to item, so setColor can skip a repeated value.
     */
    private Color color;
    /**
     * Whether item currently carries the enchantment, so setEnchant only edits the item when the
     * value flips.
     */
    private boolean isEnchant;
    private boolean isModelVisible = true;

    /**
     * Both fakes start at the VFX position and share its small flag and the HEAD display slot; no
     * item exists yet, so equipment cannot be sent before initialize.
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
        cloud.setLocation(position.getX(), position.getY(), position.getZ());
        armorStand.setLocation(position.getX(), position.getY(), position.getZ());

        // A new stack replaces any previous one, so color, data and enchant from an earlier
        // initialize are gone and must be applied again.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // The cached values are reset to match the fresh item: this.color is null, so this call
        // always applies the color, and setEnchant(false) does nothing, because isEnchant is false.
        color = null;
        isEnchant = false;
        setColor(vfx.getColor());
        setData(vfx.getData());
        setEnchant(vfx.isEnchant());
        // Marks the item dirty even when visibility is unchanged, so the next update sends
        // equipment.
        setModelVisible(vfx.isVisible());
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // Only the cloud spawn goes through sendProtocolDependant with the spawn offset; the other
        // packets use plain send.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, mount);

        // Equipment is sent a tick later, after the armor stand exists on the client
        ModelEngineAPI.getModelTicker().queueTask(() -> {
            NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty));
        });
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStandSpawn, armorStandMeta, mount);

        ModelEngineAPI.getModelTicker().queueTask(() -> {
            NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty));
        });
    }

    @Override
    public void despawn() {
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
        armorStand.setRotation(vfx.getRotation());
        // Zeroes the armor stand's stored location and adds the VFX position, which leaves it
        // equal to that position.
        armorStand.getLocation().zero().add(vfx.getPosition());

        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(vfx.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        // Stays null when no setter has changed the item since the last update.
        PacketPlayOutEntityEquipment equipment = null;
        if(isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), look, metadata, equipment);
    }

    @Override
    public void updateModel() {
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(isModelVisible ? item : empty);

        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean isModelVisible) {
        this.isModelVisible = isModelVisible;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(Color color) {
        if(color.equals(this.color))
            return;
        this.color = color;

        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        // Bukkit's getItemMeta returns a copy, so the color reaches the stack only through
        // setItemMeta.
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if(this.isEnchant == isEnchant)
            return;
        this.isEnchant = isEnchant;

        if(isEnchant) {
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }
        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        ItemMeta itemMeta = item.getItemMeta();
        if(itemMeta == null)
            return;

        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        armorStand.createRealRenderer(vfx.getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
