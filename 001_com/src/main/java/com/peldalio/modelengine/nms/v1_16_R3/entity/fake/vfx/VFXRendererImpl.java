/*
 * Shows a VFX to players as two fake entities that exist only as packets: an area effect cloud and
 * an invisible armor stand that rides it and wears the VFX item in its head slot. The item's
 * color, custom model data, enchant and visibility are kept on one local ItemStack. Each setter
 * that changes it raises isItemDirty, and update() sends equipment only while that flag is set,
 * together with the teleport, yaw and metadata packets for players in range. initialize() must run
 * before spawning or before any item setter, because item is created there.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.UUID;

import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

public class VFXRendererImpl implements VFXRenderer {

    /**
     * Sent in place of item while the model is hidden, so hiding never alters the item itself.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);
    private final VFX vfx;
    private final RangeManager rangeManager;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Raised by every item-changing setter and cleared only in update(), after an equipment packet
     * is built.
     */
    private boolean isItemDirty;
    /**
     * Last color applied to item; setColor compares against it to skip rewrites.
     */
    private Color color;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    /**
     * Both entities start at the vfx position with the same small flag and head display slot; only
     * the stand gets the rotation and is made invisible. item stays null until initialize().
     */
    public VFXRendererImpl(VFX vfx) {
        this.vfx = vfx;
        rangeManager = vfx.getRangeManager();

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

        // A new item is created on every call, which drops any color, data or enchant set earlier.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // setColor and setEnchant return early on an unchanged value, so the cached values are
        // reset to match the fresh item, and the vfx values are applied to it.
        color = null;
        isEnchant = false;
        setColor(vfx.getColor());
        setData(vfx.getData());
        setEnchant(vfx.isEnchant());
        // This raises isItemDirty even if visibility is unchanged, so the next update() resends
        // equipment.
        setModelVisible(vfx.isVisible());
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        // Mount is built last and sent after both spawn packets, so both entity ids exist for the
        // receiving client.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        // Only the cloud's spawn packet goes through the protocol-dependant path with the spawn
        // ride offset; the rest are sent as built.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloud, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, mount);
        // Equipment is queued on the model ticker instead of sent now; the lambda reads item and
        // isModelVisible when it runs, so changes made before then are included. isItemDirty is
        // left as is.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        // Same sequence as spawn(), sent to one player only.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.sendProtocolDependant(player, cloud, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStandSpawn, armorStandMeta, mount);
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities.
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
        // The stand's location object is reset in place and moved to the vfx position, rather than
        // replaced.
        armorStand.getLocation().zero().add(vfx.getPosition());

        // Only the cloud is teleported; the stand gets a yaw packet and metadata.
        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(vfx.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment equipment = null;
        // Clearing here means several setter calls between two updates produce a single equipment
        // packet.
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloud, teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), look, metadata, equipment);
    }

    @Override
    public void updateModel() {
        // Sends immediately but leaves isItemDirty set, so a pending change is sent again by the
        // next update().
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
        // updateMeta(false) can return null, and then nothing is sent.
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null) return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(Color color) {
        // Equal colors return early, leaving item and the dirty flag untouched.
        if (color.equals(this.color)) return;
        this.color = color;
        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        // Bukkit hands out a copy of the meta, so the colored meta only takes effect once it is
        // written back below.
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant) return;
        this.isEnchant = isEnchant;
        if (isEnchant) {
            // Toggles the vanishing curse at level 1; the unsafe add skips Bukkit's item-type
            // checks.
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }
        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        ItemMeta itemMeta = item.getItemMeta();
        // An item with no meta, such as AIR, returns here without raising isItemDirty.
        if (itemMeta == null) return;
        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // A hidden model passes the AIR stack, matching what players are sent.
        armorStand.createRealRenderer(vfx.getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        // The renderer's identity is the armor stand's UUID, not the cloud's.
        return armorStand.getUuid();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
