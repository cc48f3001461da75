/*
 * Shows a VFX to players as two client-side fake entities: an area effect cloud with an invisible
 * armor stand mounted on it, which wears the model item in its head slot. The constructor builds
 * both entities at the vfx position. initialize then creates a fresh base item and applies the vfx
 * colour, data, enchant and visibility. spawn, despawn and update send packets to the players in
 * range, or to one player. The item setters change the item in place and only set isItemDirty; the
 * new item reaches clients through update, updateModel or the equipment task queued by spawn.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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
     * Air stack sent in place of item while the model is hidden, so the head slot clears but the
     * real item and its colour, data and enchant stay stored.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    /**
     * Model item: null until initialize or setModel runs, so setColor, setEnchant and setData need
     * one of them called first.
     */
    private ItemStack item;
    /**
     * Set by every call that changes the item or its visibility; only update clears it, after
     * building the equipment packet.
     */
    private boolean isItemDirty;
    /**
     * Last colour applied, so an equal colour is skipped; null means none applied yet, so the next
     * setColor always writes the meta.
     */
    private Color color;
    private boolean isEnchant;
    /**
     * Starts true, so a renderer is visible until setModelVisible(false) is called.
     */
    private boolean isModelVisible = true;

    /**
     * Both entities start at the same coordinates with the same small flag and head display slot;
     * only the armor stand gets the rotation and is made invisible.
     */
    public VFXRendererImpl(VFX vfx) {
        this.vfx = vfx;
        this.rangeManager = vfx.getRangeManager();

        Vector spawn = vfx.getPosition();
        boolean small = vfx.isSmall();

        cloud = new FakeAreaEffectCloud(spawn.getX(), spawn.getY(), spawn.getZ());
        cloud.setSmall(small);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(spawn.getX(), spawn.getY(), spawn.getZ());
        armorStand.setRotation(vfx.getRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(small);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    /**
     * Moves both entities back to the current vfx position and replaces the item; setModelVisible
     * runs last and marks the item dirty even if no earlier setter changed it.
     */
    @Override
    public void initialize() {
        Vector spawn = vfx.getPosition();
        cloud.setLocation(spawn.getX(), spawn.getY(), spawn.getZ());
        armorStand.setLocation(spawn.getX(), spawn.getY(), spawn.getZ());
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // The cached values are reset to match the fresh item, so the setters apply the vfx values.
        color = null;
        isEnchant = false;
        setColor(vfx.getColor());
        setData(vfx.getData());
        setEnchant(vfx.isEnchant());
        setModelVisible(vfx.isVisible());
    }

    /**
     * Spawn order matters: the cloud, its metadata, the stand, the stand's metadata, then the
     * mount that seats the stand on the cloud. Equipment is queued as a model-ticker task rather
     * than sent here; the lambda reads isModelVisible and item when it runs, so changes made
     * before then are sent.
     */
    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity stand = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // Handle primary spawn separately
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudMeta,
                stand,
                standMeta,
                mount);
        ModelEngineAPI.getModelTicker()
                .queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(),
                        armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    /**
     * Same packet sequence as spawn(), sent to a single player, for example one who has just come
     * into range.
     */
    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity stand = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // Handle primary spawn separately
        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player,
                cloudMeta,
                stand,
                standMeta,
                mount);
        ModelEngineAPI.getModelTicker()
                .queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    /**
     * One destroy packet removes both entity ids; no local state changes, so spawn can be called
     * again afterwards.
     */
    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[]{cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[]{cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(player, destroy);
    }

    /**
     * Runs every time it is called; position, yaw and metadata packets are always built, while
     * equipment is sent only when isItemDirty is set.
     */
    @Override
    public void update() {

        armorStand.setRotation(vfx.getRotation());
        // Writes the vfx position into the stand's stored location in place, while the cloud's
        // position goes through updatePosition, which also yields the teleport packet.
        armorStand.getLocation().zero().add(vfx.getPosition());

        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(vfx.getYaw(), false);

        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        // Stays null when nothing changed and is passed to send as is.
        PacketPlayOutEntityEquipment equipment = null;
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        // Handle teleport separately
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), look, metadata, equipment);
    }

    /**
     * Sends equipment to everyone in range at once and leaves isItemDirty untouched, so a pending
     * change is sent again on the next update.
     */
    @Override
    public void updateModel() {
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    /**
     * Changes only local entity state; no packet is sent here.
     */
    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    /**
     * Stores the given stack as is; the color and isEnchant caches keep their values, so a later
     * setColor with the same colour will not recolour the new item.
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

    /**
     * Sends the metadata straight away instead of waiting for update, and returns early when
     * updateMeta yields null.
     */
    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    /**
     * color.equals is called on the argument, so it must be non-null. Example: calling setColor
     * with the same colour twice returns at this check the second time, without touching the item
     * or the dirty flag.
     */
    @Override
    public void setColor(Color color) {
        if (color.equals(this.color))
            return;

        this.color = color;
        final BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        // Bukkit's getItemMeta returns a copy, so the coloured meta must be written back with
        // setItemMeta to take effect.
        final ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);
        this.isItemDirty = true;
    }

    /**
     * Compares with the cached flag first, so repeated calls with the same value neither touch the
     * item nor mark it dirty.
     */
    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;

        this.isEnchant = isEnchant;

        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);

        isItemDirty = true;
    }

    /**
     * The data value is not cached, so every call rewrites the meta and marks the item dirty.
     */
    @Override
    public void setData(int data) {
        final ItemMeta itemMeta = item.getItemMeta();
        // Bukkit returns null meta for air, and the item is then left unchanged and not marked
        // dirty.
        if (itemMeta == null)
            return;

        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    /**
     * Hands the stand the world of the vfx base and whichever stack is currently visible, the item
     * or air.
     */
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
