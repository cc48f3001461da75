/*
 * Shows a VFX to players as two client-side fake entities: an area effect cloud with an invisible
 * armor stand mounted on it, and the armor stand wears the VFX item in its head slot. initialize()
 * builds both entities and the item. It must run before spawn, update, setColor, setEnchant,
 * setData, setSmall or setGlowing, because each of them uses these objects. Item setters change
 * the stored ItemStack and raise isItemDirty. update() resends equipment only while that flag is
 * set, but spawn() and updateModel() always send it. Packets go to rangeManager's players in
 * range, or to one given player.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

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
     * Sent in place of item whenever isModelVisible is false, so the armor stand shows nothing on
     * its head.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by every change to the item or to its visibility; only update() clears it, after
     * building the equipment packet.
     */
    private boolean isItemDirty;
    /**
     * Last color written to item. setColor compares against it to skip repeat writes; it is null
     * until the first setColor.
     */
    private Color color;
    /**
     * Mirrors whether item carries VANISHING_CURSE, so setEnchant acts only on a change.
     */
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
        // Both entities start at the VFX position and share the small flag and the HEAD display
        // slot.
        cloud = new FakeAreaEffectCloud(pos.getX(), pos.getY(), pos.getZ());
        cloud.setSmall(isSmall);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);
        armorStand = new FakeArmorStand(pos.getX(), pos.getY(), pos.getZ());
        armorStand.setRotation(vfx.getRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(isSmall);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);

        // A fresh base item is created on each call, so initialize() discards any item stored
        // earlier through setModel.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // The cached color and enchant flag are cleared to match the fresh item, so the setters
        // apply to it; a null color here throws on equals.
        color = null;
        isEnchant = false;
        setColor(vfx.getColor());
        setData(vfx.getData());
        setEnchant(vfx.isEnchant());
        // Called last. Besides storing the flag it marks the item dirty, so the first update()
        // sends equipment even when no setter above changed anything.
        setModelVisible(vfx.isVisible());
    }

    @Override
    public void spawn() {
        // Both entities are spawned before the mount packet, so the cloud can take the armor stand
        // by id. isItemDirty is left as it is, so a later update() may send the same equipment
        // again.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void spawn(Player player) {
        // Builds the same packet sequence as spawn() and sends it to this one player only.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(player, cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities by id.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        armorStand.setRotation(vfx.getRotation());
        // Bukkit's Vector zero() and add() change the vector in place, so the vector from
        // getLocation() ends up equal to the VFX position.
        armorStand.getLocation().zero().add(vfx.getPosition());

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(vfx.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);
        // Stays null unless the item or its visibility changed since the last update().
        PacketPlayOutEntityEquipment armorEquip = null;
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Always sends the current item, or empty when hidden, and leaves isItemDirty as it was.
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorEquip);
    }

    @Override
    public void setSmall(boolean flag) {
        // Only sets the flags on both entities; no packet is sent here.
        armorStand.setSmall(flag);
        cloud.setSmall(flag);
    }

    @Override
    public void setModel(ItemStack item) {
        // Stores the given stack as is; clients get it at the next update(), updateModel() or
        // spawn().
        this.item = item;
        this.isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean flag) {
        isModelVisible = flag;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean flag) {
        armorStand.setGlowing(flag);
        // Metadata is sent right away; when updateMeta(false) returns null, nothing is sent.
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        if (armorMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setColor(Color color) {
        // An equal color returns early without marking the item dirty; a null argument throws
        // here.
        if (color.equals(this.color))
            return;

        this.color = color;
        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        // Bukkit's getItemMeta() returns a copy, so the colored meta must be written back with
        // setItemMeta.
        ItemMeta meta = item.getItemMeta();
        baseItemEnum.color(meta, color);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean flag) {
        if(isEnchant == flag)
            return;

        isEnchant = flag;
        // Level 1 is added through addUnsafeEnchantment, which bypasses Bukkit's checks on item
        // type and level.
        if(flag)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        ItemMeta meta = item.getItemMeta();
        // Bukkit returns null meta for items such as AIR. The value is then dropped and the item
        // stays clean.
        if(meta == null)
            return;
        meta.setCustomModelData(data);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Uses the world of vfx.getBase() and the same choice between item and empty as the packet
        // paths.
        armorStand.createRealRenderer(vfx.getBase().getWorld(), isModelVisible ? item : empty);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
