/*
 * Shows a VFX to players as two packet-only entities: an area effect cloud, with an invisible
 * armor stand mounted on it, both set to the HEAD display slot. The visual itself is an item
 * equipped on the armor stand. initialize() builds that item and applies the vfx color, model
 * data, enchant flag and visibility. After that, the setters edit the cached item and raise
 * isItemDirty, and update() sends position, yaw, metadata and, only when dirty, the new equipment
 * to players in range. spawn and despawn create or remove both entities, for every player in range
 * or for one player.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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
     * Shared AIR stack sent as equipment whenever isModelVisible is false, so hiding the model
     * keeps the item and its edits for later.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);
    private final VFX vfx;
    private final RangeManager rangeManager;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    /**
     * Null until initialize() or setModel() runs. setColor, setData and a changing setEnchant call
     * methods on it, so one of those two must come first.
     */
    private ItemStack item;
    /**
     * Raised by model, color, enchant, data and visibility changes; only update() clears it, after
     * building the equipment packet.
     */
    private boolean isItemDirty;
    /**
     * Last color applied to item, letting setColor skip a repeated color.
     */
    private Color color;
    private boolean isEnchant;
    /**
     * Starts true, so the item is shown unless setModelVisible(false) is called.
     */
    private boolean isModelVisible = true;

    public VFXRendererImpl(VFX vfx) {
        this.vfx = vfx;
        rangeManager = vfx.getRangeManager();
        // The position is read once here for both entities; initialize() reads it again and moves
        // them.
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

        // A new base item replaces any earlier one, so edits made before are dropped and
        // re-applied from the vfx below.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // The cached values are reset to match the fresh item, so the setters apply the vfx values.
        color = null;
        isEnchant = false;
        // this.color is null here, so this call always applies. A null color would throw on
        // equals.
        setColor(vfx.getColor());
        setData(vfx.getData());
        // isEnchant is false here, so passing false changes nothing.
        setEnchant(vfx.isEnchant());
        // setModelVisible always raises isItemDirty, so the next update() sends the item built
        // here.
        setModelVisible(vfx.isVisible());
    }

    @Override
    public void spawn() {
        // All five packets are built before any is sent. The cloud spawn goes through
        // sendProtocolDependant with the spawn ride offset, then metadata, the armor stand spawn
        // and the mount follow in one send.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, mount);
        // The equipment goes out in a task queued on the model ticker, not with the spawn. The
        // lambda reads item, isModelVisible and the players in range when it runs, so changes made
        // in between are what get sent.
        ModelEngineAPI.getModelTicker().queueTask(
                () -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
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
        ModelEngineAPI.getModelTicker().queueTask(
                () -> NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the armor stand.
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
        // The armor stand's rotation and stored location are refreshed before its packets are
        // built. The cloud gets a teleport, while the armor stand gets only a yaw packet and
        // metadata.
        armorStand.setRotation(vfx.getRotation());
        armorStand.getLocation().zero().add(vfx.getPosition());
        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(vfx.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipment = null;
        // Equipment is built only when a setter has raised isItemDirty since the last update.
        // Clearing the flag here stops the same item being resent on every update.
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), look, metadata, equipment);
    }

    @Override
    public void updateModel() {
        // Sends at once whether dirty or not, and leaves isItemDirty set, so a pending change goes
        // out again on the next update().
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean small) {
        // Sets the flag on both entities but sends nothing here.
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
        // Metadata is sent immediately; a null from updateMeta leaves nothing to send.
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(Color color) {
        // Repeating the current color returns before touching the item or the dirty flag.
        if (color.equals(this.color))
            return;

        this.color = color;
        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        // Bukkit's getItemMeta returns a copy, so the colored meta only takes effect once it is
        // written back with setItemMeta.
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant) return;
        this.isEnchant = isEnchant;
        // addUnsafeEnchantment skips Bukkit's check that the enchantment suits the item type;
        // false removes the curse instead.
        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        ItemMeta itemMeta = item.getItemMeta();
        // getItemMeta gives null for stacks without meta, such as AIR. In that case nothing
        // changes and isItemDirty keeps its value.
        if (itemMeta == null)
            return;
        // There is no equality check here, so every call marks the item dirty, even for the same
        // value.
        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Builds the armor stand's renderer in the world of vfx.getBase(), wearing the item or the
        // empty stack depending on visibility.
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
