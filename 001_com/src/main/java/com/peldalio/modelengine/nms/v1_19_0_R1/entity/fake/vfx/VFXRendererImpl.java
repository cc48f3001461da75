/*
 * Shows a visual effect to players purely through packets. A fake area-effect cloud carries an
 * invisible fake armor stand as its passenger, and the stand wears the effect's item. Both
 * entities have their display slot set to HEAD. initialize must run before the item setters,
 * because it creates the item they edit. spawn, update and despawn then send packets either to
 * every player the range manager reports or to one player. The setters edit the local item and
 * raise a dirty flag, and update sends a single equipment packet only while that flag is set.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
     * Sent in place of the model whenever isModelVisible is false, so the stand shows nothing
     * without being despawned.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    /**
     * Null until initialize runs, so setColor, setEnchant and setData throw if they are called
     * earlier.
     */
    private ItemStack item;
    /**
     * Set by every item or visibility change and cleared only by update. Several changes between
     * two updates therefore go out as one equipment packet.
     */
    private boolean isItemDirty;
    /**
     * Holds the last applied color and enchant state, so a repeated call with the same value
     * returns before touching the item.
     */
    private Color color;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    /**
     * Places both fake entities at the effect's position. Only the armor stand takes the rotation
     * and the invisible flag, while both share the small flag.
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

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // The cached values are reset to match the fresh item, so the setters apply the vfx values.
        color = null;
        isEnchant = false;

        // color is null here, so this call always applies; a null color would throw on equals.
        setColor(vfx.getColor());
        setData(vfx.getData());
        setEnchant(vfx.isEnchant());
        // Raises the dirty flag even when visibility is unchanged, so the first update after
        // initialize always sends equipment.
        setModelVisible(vfx.isVisible());
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        // Only the cloud spawn goes through sendProtocolDependant with a fixer constant; the other
        // four packets share one plain send.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                cloudSpawn,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudMeta,
                armorStandSpawn,
                armorStandMeta,
                mount);

        // Equipment is queued on the model ticker rather than sent with the spawn batch. The
        // lambda reads isModelVisible and item when the task runs, so changes made in between are
        // included.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(),
                armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.sendProtocolDependant(player,
                cloudSpawn,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player,
                cloudMeta,
                armorStandSpawn,
                armorStandMeta,
                mount);

        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player,
                armorStand.updateEquipment(isModelVisible ? item : empty)));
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
        armorStand.getLocation().zero().add(vfx.getPosition());

        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(vfx.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipment = null;
        // Equipment stays null unless something changed, and it is passed to send as it is.
        // Clearing the flag here means a change made after this point waits for the next update.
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
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null) return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(Color color) {
        if (color.equals(this.color)) return;
        this.color = color;

        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();

        // Bukkit's getItemMeta returns a copy, so the colored meta has to be written back with
        // setItemMeta.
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
            // addUnsafeEnchantment skips Bukkit's check of whether the enchantment fits the item
            // type.
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }

        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        ItemMeta itemMeta = item.getItemMeta();
        // An item without meta, such as an AIR stack, leaves the model data unset and the dirty
        // flag untouched.
        if (itemMeta == null) return;

        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);

        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Uses the world of the effect's base and the item as currently visible, so a hidden model
        // passes the AIR stack.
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
