/*
 * Shows a VFX to players as two packet-only entities: an area effect cloud carrying an invisible
 * armor stand whose head slot shows a generated item. The constructor places both at the VFX
 * position. initialize creates the item and applies the VFX's color, data, enchant and visibility.
 * spawn sends spawn, metadata and mount packets, then a queued equipment packet. The item setters
 * edit the item and set isItemDirty; update sends position, look and metadata on every call but
 * equipment only while that flag is set. Because item stays null until initialize runs, it must
 * run before setColor, setEnchant or setData.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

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
     * One AIR stack shared by every instance, sent as the equipment in place of item whenever the
     * model is hidden.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by each item or visibility setter and cleared by update once the equipment has gone out,
     * so an unchanged item is not resent on every update.
     */
    private boolean isItemDirty;
    /**
     * Last color applied to item; setColor returns early when the new color equals it, and
     * isEnchant plays the same role for setEnchant.
     */
    private Color color;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    public VFXRendererImpl(VFX vfx) {
        this.vfx = vfx;
        this.rangeManager = vfx.getRangeManager();

        Vector position = vfx.getPosition();
        boolean small = vfx.isSmall();

        // Both entities start at the same coordinates and share the small flag and head display
        // slot, but only the armor stand is made invisible and given the VFX rotation.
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

        // A fresh base item replaces any earlier one, so calling initialize again drops color,
        // data and enchant applied before and reapplies them from the VFX.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // The cached values are reset to match the fresh item, so the setters apply the vfx values.
        color = null;
        isEnchant = false;
        setColor(vfx.getColor());
        setData(vfx.getData());
        setEnchant(vfx.isEnchant());
        setModelVisible(vfx.isVisible());
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);

        // The mount packet makes the armor stand a passenger of the cloud, which is why update
        // teleports only the cloud.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // Only the cloud spawn goes through sendProtocolDependant with the spawn offset constant.
        // The rest go out in one plain send in this order: cloud metadata, stand spawn, stand
        // metadata, mount.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, mount);
        // Equipment is sent from a task queued on the model ticker rather than in this batch. The
        // task reads isModelVisible and item when it runs, not now, and it leaves isItemDirty
        // untouched.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        // Same packet sequence as spawn(), aimed at one player instead of everyone in range.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStandSpawn, armorStandMeta, mount);
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        // A single destroy packet carries both entity ids.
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
        // The stand's location vector is zeroed in place and then has the VFX position added, so
        // it ends equal to that position without a new vector being assigned.
        armorStand.getLocation().zero().add(vfx.getPosition());

        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(vfx.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipment = null;
        // Equipment stays null unless an item or visibility setter ran since the last send;
        // clearing the flag here makes the next update skip it.
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), look, metadata, equipment);
    }

    @Override
    public void updateModel() {
        // Sends the current item, or AIR when hidden, at once and without clearing isItemDirty, so
        // the next update sends it again if the flag was already set.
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
        // Metadata goes out only when updateMeta(false) returns a packet.
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(Color color) {
        // An unchanged color returns before the item or the dirty flag is touched; since
        // initialize resets color to null, its first call always applies.
        if (color.equals(this.color))
            return;
        this.color = color;

        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        // Bukkit's getItemMeta returns a copy, so the colored meta has to be written back with
        // setItemMeta to reach item.
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);

        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;
        this.isEnchant = isEnchant;

        if (isEnchant) {
            // Vanishing Curse at level 1 is added through addUnsafeEnchantment, which skips
            // Bukkit's check of whether the enchantment suits the item type.
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }

        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        // Unlike setColor there is no equality check, so every call marks the item dirty. A null
        // meta, as Bukkit returns for AIR, makes the call do nothing.
        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta == null)
            return;
        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // The real renderer gets the world of the VFX base and the same item-or-AIR choice used
        // for the equipment packets.
        armorStand.createRealRenderer(vfx.getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        // The renderer is identified by the armor stand's UUID, not by the cloud's.
        return armorStand.getUuid();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }
    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
