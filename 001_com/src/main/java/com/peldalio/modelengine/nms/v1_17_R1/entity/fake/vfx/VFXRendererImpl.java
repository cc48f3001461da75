/*
 * Shows a VFX to players as two client-side entities built from packets: an area effect cloud with
 * an invisible armor stand mounted on it as a passenger, the armor stand carrying the VFX item in
 * its head display slot. initialize must run before spawn or any item setter, because it creates
 * the item those setters edit. The setters only change the cached item or visibility and raise
 * isItemDirty. update sends one equipment packet when that flag is set and clears it, while
 * updateModel sends equipment unconditionally. While the model is hidden, the static AIR stack is
 * sent in place of the item.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_17_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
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
     * Built once in the static block at the end of the class and shared by every renderer.
     */
    private static final ItemStack empty;
    private final VFX vfx;
    private final RangeManager rangeManager;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Raised by every item or visibility change and cleared only by update, so several changes
     * between two update calls go out as a single equipment packet.
     */
    private boolean isItemDirty;
    /**
     * Last color written into the item; setColor compares against it to skip repeated writes.
     */
    private Color color;
    /**
     * Tracks whether the item currently carries the enchantment, letting setEnchant return early
     * when the value is unchanged.
     */
    private boolean isEnchant;
    private boolean isModelVisible;

    public VFXRendererImpl(VFX vfx) {
        // Starts true so the item is shown until initialize applies the VFX's own visibility.
        this.isModelVisible = true;
        this.vfx = vfx;
        this.rangeManager = vfx.getRangeManager();
        final Vector position = vfx.getPosition();
        final boolean small = vfx.isSmall();
        // Both entities start at the same VFX position and take the same small flag; setSmall
        // later changes both together.
        this.cloud = new FakeAreaEffectCloud(position.getX(), position.getY(), position.getZ());
        this.cloud.setSmall(small);
        this.cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);
        (this.armorStand = new FakeArmorStand(position.getX(), position.getY(), position.getZ())).setRotation(vfx.getRotation());
        // The armor stand itself is hidden so only the item in its head slot shows.
        this.armorStand.setInvisible(true);
        this.armorStand.setSmall(small);
        this.armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void initialize() {
        final Vector position = this.vfx.getPosition();
        this.cloud.setLocation(position.getX(), position.getY(), position.getZ());
        this.armorStand.setLocation(position.getX(), position.getY(), position.getZ());
        // Must come before the setters below, since each of them reads or edits this.item.
        this.item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // The cached values are reset to match the fresh item, so color is null and this call
        // always applies the color. A null color would throw on equals.
        this.color = null;
        // Reset to match the fresh item: with isEnchant false, setEnchant(true) adds the
        // enchantment and setEnchant(false) returns at once.
        this.isEnchant = false;
        this.setColor(this.vfx.getColor());
        this.setData(this.vfx.getData());
        this.setEnchant(this.vfx.isEnchant());
        // Applied last; it marks the item dirty even when the value is unchanged.
        this.setModelVisible(this.vfx.isVisible());
    }

    @Override
    public void spawn() {
        final PacketPlayOutSpawnEntity cloudSpawn = this.cloud.spawn();
        final PacketPlayOutEntityMetadata cloudMeta = this.cloud.meta();
        final PacketPlayOutSpawnEntity armorStandSpawn = this.armorStand.spawn(this.vfx.getYaw());
        final PacketPlayOutEntityMetadata armorStandMeta = this.armorStand.updateMeta(true);
        // The armor stand rides the cloud, and this mount packet is sent after both spawn packets
        // in the sends below.
        final PacketPlayOutMount mount = this.cloud.addPassengers(this.armorStand.getEntityId());
        // The cloud spawn goes through sendProtocolDependant with the spawn offset; the other four
        // packets follow in one send call.
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), (Packet<?>)cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, mount);
        // Equipment is deferred to a queued model ticker task. The lambda reads isModelVisible and
        // item when the task runs, so a change made between spawn and that run is what players
        // receive.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(this.rangeManager.getPlayerInRange(), this.armorStand.updateEquipment(this.isModelVisible ? this.item : VFXRendererImpl.empty)));
    }

    @Override
    public void spawn(final Player player) {
        // Same packet sequence as spawn(), but sent only to the given player instead of every
        // player in range.
        final PacketPlayOutSpawnEntity cloudSpawn = this.cloud.spawn();
        final PacketPlayOutEntityMetadata cloudMeta = this.cloud.meta();
        final PacketPlayOutSpawnEntity armorStandSpawn = this.armorStand.spawn(this.vfx.getYaw());
        final PacketPlayOutEntityMetadata armorStandMeta = this.armorStand.updateMeta(true);
        final PacketPlayOutMount mount = this.cloud.addPassengers(this.armorStand.getEntityId());
        NetworkUtils.sendProtocolDependant(player, (Packet<?>)cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStandSpawn, armorStandMeta, mount);
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player, this.armorStand.updateEquipment(this.isModelVisible ? this.item : VFXRendererImpl.empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities by id.
        final PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] { this.cloud.getEntityId(), this.armorStand.getEntityId() });
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(final Player player) {
        final PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] { this.cloud.getEntityId(), this.armorStand.getEntityId() });
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        this.armorStand.setRotation(this.vfx.getRotation());
        // The armor stand's location is overwritten with the VFX position by zeroing it and adding
        // the position; the cloud's new position travels in the teleport packet below.
        this.armorStand.getLocation().zero().add(this.vfx.getPosition());
        final PacketPlayOutEntityTeleport teleport = this.cloud.updatePosition(this.vfx.getPosition());
        final PacketPlayOutEntity.PacketPlayOutEntityLook look = this.armorStand.updateYaw(this.vfx.getYaw(), false);
        final PacketPlayOutEntityMetadata metadata = this.armorStand.updateMeta(false);
        // Stays null unless an item or visibility change is pending, and is passed to send as is
        // alongside the other packets.
        PacketPlayOutEntityEquipment equipment = null;
        if (this.isItemDirty) {
            equipment = this.armorStand.updateEquipment(this.isModelVisible ? this.item : VFXRendererImpl.empty);
            this.isItemDirty = false;
        }
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), (Packet<?>)teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), look, metadata, equipment);
    }

    @Override
    public void updateModel() {
        // Sent whether or not the item is dirty, and isItemDirty is left as it was, so the next
        // update may send the same equipment again.
        final PacketPlayOutEntityEquipment equipment = this.armorStand.updateEquipment(this.isModelVisible ? this.item : VFXRendererImpl.empty);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(final boolean small) {
        this.armorStand.setSmall(small);
        this.cloud.setSmall(small);
    }

    @Override
    public void setModel(final ItemStack item) {
        this.item = item;
        this.isItemDirty = true;
    }

    @Override
    public void setModelVisible(final boolean isModelVisible) {
        this.isModelVisible = isModelVisible;
        this.isItemDirty = true;
    }

    @Override
    public void setGlowing(final boolean glowing) {
        this.armorStand.setGlowing(glowing);
        final PacketPlayOutEntityMetadata metadata = this.armorStand.updateMeta(false);
        // A null metadata packet ends the call without sending anything.
        if (metadata == null) {
            return;
        }
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(final Color color) {
        // Two calls with the same Color rewrite the meta and mark the item dirty only once.
        if (color.equals(this.color)) {
            return;
        }
        this.color = color;
        final BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        // Bukkit's getItemMeta returns a copy, so the colored meta takes effect only after
        // setItemMeta writes it back.
        final ItemMeta itemMeta = this.item.getItemMeta();
        baseItemType.color(itemMeta, color);
        this.item.setItemMeta(itemMeta);
        this.isItemDirty = true;
    }

    @Override
    public void setEnchant(final boolean isEnchant) {
        if (this.isEnchant == isEnchant) {
            return;
        }
        this.isEnchant = isEnchant;
        if (isEnchant) {
            // addUnsafeEnchantment adds the level-1 enchantment without Bukkit's item-type checks.
            this.item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        }
        else {
            this.item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }
        this.isItemDirty = true;
    }

    @Override
    public void setData(final int data) {
        final ItemMeta itemMeta = this.item.getItemMeta();
        // Without meta there is nothing to write into, so the call returns without marking the
        // item dirty.
        if (itemMeta == null) {
            return;
        }
        itemMeta.setCustomModelData(data);
        this.item.setItemMeta(itemMeta);
        this.isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Passes the base's world and the item players currently see, which is AIR while hidden.
        this.armorStand.createRealRenderer(this.vfx.getBase().getWorld(), this.isModelVisible ? this.item : VFXRendererImpl.empty);
    }

    @Override
    public UUID getRendererUUID() {
        // The armor stand, not the cloud, identifies this renderer.
        return this.armorStand.getUuid();
    }

    public FakeAreaEffectCloud getCloud() {
        return this.cloud;
    }

    public FakeArmorStand getArmorStand() {
        return this.armorStand;
    }

    static {
        // AIR stack used wherever the model must appear empty.
        empty = new ItemStack(Material.AIR);
    }
}
