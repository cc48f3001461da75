/*
 * Shows a VFX to players as two fake entities, a FakeAreaEffectCloud carrying a mounted, invisible
 * FakeArmorStand whose equipment is the model item. initialize() must run before setColor,
 * setEnchant or setData, because it builds the item those setters edit. The setters only change
 * local state and mark the item dirty. update() then sends the cloud's position, the armor stand's
 * look and metadata, and the equipment only when it is dirty. Spawn and despawn build their
 * packets for every player in range or for one player, and spawn queues the equipment on the model
 * ticker after the spawn packets.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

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
     * Sent in place of item while the model is hidden, so hiding never discards the stored item;
     * it is static and only read.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    /**
     * Null from construction until initialize() or setModel(ItemStack) assigns it; setColor,
     * setEnchant and setData call methods on it, so they throw NullPointerException before then.
     */
    private ItemStack item;
    /**
     * Set by every item or visibility setter and cleared only by update() once it has built an
     * equipment packet; updateModel() sends equipment without clearing it.
     */
    private boolean isItemDirty;

    /**
     * Last color applied, compared in setColor to skip repeat work; null means none has been
     * applied to the current item.
     */
    private Color color;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    /**
     * Both entities start at the VFX position with the same small flag and the HEAD display slot,
     * and only the armor stand is made invisible and given the VFX rotation. No item exists yet.
     */
    public VFXRendererImpl(VFX vfx) {
        this.vfx = vfx;
        this.rangeManager = vfx.getRangeManager();

        Vector position = vfx.getPosition();
        boolean small = vfx.isSmall();

        this.cloud = new FakeAreaEffectCloud(position.getX(), position.getY(), position.getZ());
        this.cloud.setSmall(small);
        this.cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        this.armorStand = new FakeArmorStand(position.getX(), position.getY(), position.getZ());
        this.armorStand.setRotation(vfx.getRotation());
        this.armorStand.setInvisible(true);
        this.armorStand.setSmall(small);
        this.armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void initialize() {
        // Re-reads the position so that a later spawn uses the current one rather than the one
        // from construction.
        Vector position = vfx.getPosition();
        this.cloud.setLocation(position.getX(), position.getY(), position.getZ());
        this.armorStand.setLocation(position.getX(), position.getY(), position.getZ());

        // A new item on each call, so earlier color, enchant and data edits are dropped and then
        // re-applied below.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // The cached values are reset to match the fresh item, so the setters apply the vfx values.
        color = null;
        isEnchant = false;

        // The stored color is null here, so this call always applies, unless the VFX color is
        // itself null, which throws.
        setColor(vfx.getColor());
        setData(vfx.getData());
        // The flag is false here, so a false value returns early and leaves the item as created.
        setEnchant(vfx.isEnchant());
        // setModelVisible always marks the item dirty, so after initialize() the next update()
        // includes an equipment packet.
        setModelVisible(vfx.isVisible());
    }

    @Override
    public void spawn() {
        // All packets are built before any is sent; the mount packet names the armor stand's id as
        // passenger of the cloud, so it goes after both spawn packets.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // Only the cloud spawn goes through sendProtocolDependant with CLOUD_RIDE_OFFSET_SPAWN;
        // the rest are sent unchanged in one call, in this order.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, mount);

        // Equipment is sent through the model ticker, after the spawn packets
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    /**
     * Same packets and order as spawn(), sent to this one player only.
     */
    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStandSpawn, armorStandMeta, mount);

        // Equipment is sent through the model ticker, after the spawn packets
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities together.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                new int[] { cloud.getEntityId(), armorStand.getEntityId() });
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                new int[] { cloud.getEntityId(), armorStand.getEntityId() });
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // The armor stand's stored rotation and location are set to the VFX values before packets
        // are built from them.
        armorStand.setRotation(vfx.getRotation());
        // Resets the stored location to zero and then adds the VFX position, leaving it equal to
        // that position.
        armorStand.getLocation().zero().add(vfx.getPosition());

        // Only the cloud is teleported; the armor stand, mounted on it in spawn, gets just a look
        // and a metadata packet here.
        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look =
                armorStand.updateYaw(vfx.getYaw(), false);
        // setGlowing treats a null return from this call as nothing to send.
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipment = null;
        // The flag is cleared right after the packet is built, so later ticks send none until a
        // setter marks it again; for example, setColor then setEnchant before one update() yields
        // a single equipment packet.
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                teleport,
                PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                look,
                metadata,
                equipment);
    }

    @Override
    public void updateModel() {
        // Sends equipment at once whatever isItemDirty holds and leaves the flag set, so a
        // following update() may send it again.
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean small) {
        // Changes only local state; no packet is sent here.
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        // Stores the caller's item as is; later color, enchant and data calls edit this same
        // object.
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean isModelVisible) {
        // Keeps the item; the next equipment packet carries either it or the air item.
        this.isModelVisible = isModelVisible;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        // Unlike the other setters, this sends a metadata packet at once instead of waiting for
        // update().
        armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(Color color) {
        // Returns before touching the item when the color equals the last one applied, so repeated
        // calls mark nothing dirty.
        if (color.equals(this.color))
            return;

        this.color = color;
        // The generator's base item type writes the color into the meta, which must be set back on
        // the item for the change to hold.
        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);

        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        // Same-value calls return early, so VANISHING_CURSE is added or removed only on a real
        // change.
        if (this.isEnchant == isEnchant)
            return;

        this.isEnchant = isEnchant;
        // addUnsafeEnchantment skips Bukkit's check of whether the enchantment suits the item
        // type.
        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);

        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        // Without meta, nothing changes and nothing is marked dirty; there is no equality check,
        // so every call that finds meta marks the item dirty.
        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta == null)
            return;

        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);

        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Hands the armor stand the world of the VFX base and the item that would be shown now:
        // the model item, or air when hidden.
        this.armorStand.createRealRenderer(vfx.getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        // The armor stand's UUID identifies this renderer, not the cloud's.
        return this.armorStand.getUuid();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
