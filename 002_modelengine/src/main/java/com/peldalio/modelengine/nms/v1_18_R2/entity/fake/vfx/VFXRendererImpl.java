/*
 * Shows a VFX to players as two packet-only entities: an area effect cloud with an invisible armor
 * stand riding it, and the stand wears the VFX item on its head. initialize builds both entities
 * and the item from the VFX, and it must run before any spawn, update or setter that touches them.
 * Item setters edit the item locally and set isItemDirty. update then sends position, yaw, pose
 * and, only when dirty, equipment to players in range, and clears the flag. Hiding the model
 * equips an air item instead of discarding the stored one.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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
     * A shared air item is equipped while the model is hidden, and the real item stays in item so
     * showing it again restores it.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;
    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by item and visibility changes, and cleared only in update after the equipment packet is
     * built.
     */
    private boolean isItemDirty;

    /**
     * The last applied color and enchant state, kept so setColor and setEnchant can skip repeated
     * calls.
     */
    private Color color;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    public VFXRendererImpl(VFX vfx) {
        this.vfx = vfx;
        this.rangeManager = vfx.getRangeManager();
    }

    @Override
    public void initialize() {
        Vector pos = vfx.getPosition();
        boolean isSmall = vfx.isSmall();

        cloud = new FakeAreaEffectCloud(pos.getX(), pos.getY(), pos.getZ());
        cloud.setSmall(isSmall);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(pos.getX(), pos.getY(), pos.getZ());
        armorStand.setRotation(vfx.getRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(isSmall);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);

        // A new base item is created on each initialize, and the setters below change it in place.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // Cleared to match the fresh item, so the setters below apply to it.
        color = null;
        isEnchant = false;

        setColor(vfx.getColor());
        setData(vfx.getData());
        // isEnchant was just cleared, so passing false here changes nothing.
        setEnchant(vfx.isEnchant());
        // Only records visibility and marks the item dirty; nothing is sent until spawn, update or
        // updateModel.
        setModelVisible(vfx.isVisible());
    }

    @Override
    public void spawn() {
        final PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        final PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        final PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(vfx.getYaw());
        final PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        final PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        // The mount packet goes last because it names both entity ids, which the client learns
        // from the two spawn packets sent before it.
        final PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(this.rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void spawn(Player player) {
        final PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        final PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        final PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(vfx.getYaw());
        final PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        final PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        final PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(player, cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the stand.
        final PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        final PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        this.armorStand.setRotation(vfx.getRotation());
        // Resets the location object returned by getLocation to the VFX position before the yaw
        // and pose packets are built.
        this.armorStand.getLocation().zero().add(vfx.getPosition());
        final PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(vfx.getPosition());
        final PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(vfx.getYaw(), false);
        final PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);
        // Stays null unless the item changed since the last update. In that case equipment is sent
        // again and the flag is cleared.
        PacketPlayOutEntityEquipment armorEquip = null;
        if (this.isItemDirty) {
            armorEquip = this.armorStand.updateEquipment(isModelVisible ? item : empty);
            this.isItemDirty = false;
        }
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Sends equipment every time and leaves isItemDirty as it is, so a pending change is also
        // sent again by the next update.
        final PacketPlayOutEntityEquipment armorEquip = this.armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), armorEquip);
    }

    @Override
    public void setSmall(boolean flag) {
        armorStand.setSmall(flag);
        cloud.setSmall(flag);
    }

    @Override
    public void setModel(ItemStack item) {
        // Stores the given reference as is and sends it at the next update.
        this.item = item;
        this.isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean flag) {
        this.isModelVisible = flag;
        this.isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean flag) {
        armorStand.setGlowing(flag);
        final PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        // There is nothing to send when updateMeta returns null.
        if (armorMeta == null)
            return;
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setColor(Color color) {
        // Skips an unchanged color. Because initialize clears color, the first call after it
        // always applies.
        if (color.equals(this.color))
            return;

        this.color = color;

        // The base item type decides how the color is written into the item meta.
        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();

        ItemMeta meta = item.getItemMeta();
        baseItemEnum.color(meta, color);
        item.setItemMeta(meta);

        this.isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean flag) {
        // Does nothing when the state is unchanged; otherwise it adds or removes the level-1
        // enchantment and marks the item dirty.
        if (this.isEnchant == flag)
            return;

        this.isEnchant = flag;
        if (flag) {
            this.item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            this.item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }
        this.isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        ItemMeta meta = item.getItemMeta();
        // An item without meta keeps its model data unchanged and is not marked dirty.
        if (meta == null)
            return;

        meta.setCustomModelData(data);
        item.setItemMeta(meta);

        this.isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Uses the same choice between the item and air as the equipment packets.
        armorStand.createRealRenderer(vfx.getBase().getWorld(), isModelVisible ? item : empty);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
