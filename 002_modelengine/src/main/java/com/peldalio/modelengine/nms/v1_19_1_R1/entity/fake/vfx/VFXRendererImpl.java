/*
 * Shows a VFX to nearby players as a fake area effect cloud carrying an invisible fake armor
 * stand, which wears the VFX item in its head slot. initialize must run first, because it creates
 * both fake entities and the item that every other method uses. Setters for color, custom model
 * data, enchantment, visibility and model edit the item and mark it dirty. update() then re-sends
 * equipment only when that flag is set, alongside position, yaw and pose. Broadcasts go to the
 * players the range manager reports in range; the Player overloads target a single viewer.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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
import org.bukkit.util.Vector;

public class VFXRendererImpl implements VFXRenderer {
    /**
     * Sent as the head item instead of the real item whenever the model is hidden.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;

    /*
     * Fake Entities
     */
    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    /*
     * Dynamic features
     */
    private ItemStack item;
    /**
     * Set by every item setter and cleared only in update(); spawn and updateModel send the item
     * but leave the flag as it is.
     */
    private boolean isItemDirty;
    private Color color;
    private boolean isEnchant;
    /**
     * True by default; initialize then applies the VFX's own visibility.
     */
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
        // The stand is invisible, so only its head item shows.
        armorStand.setInvisible(true);
        armorStand.setSmall(isSmall);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);

        // The item must exist before the setters below run, because each of them edits it in
        // place.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // Cleared to match the fresh item, so the setters below apply to it.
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
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        // The AIR item is equipped when the model is hidden.
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        // The cloud becomes the vehicle and the armor stand its passenger.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // Spawns go before metadata, equipment and mount, so each later packet refers to entities
        // the client already has.
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void spawn(Player player) {
        // Builds the same packet set as spawn(), but for one player only, for example one who has
        // just come into range.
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
        // A single destroy packet removes both fake entities.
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
        // Overwrites the armor stand's stored location in place by zeroing it and adding the VFX
        // position.
        armorStand.getLocation().zero().add(vfx.getPosition());
        // Only the cloud gets a teleport packet; the armor stand travels as its passenger.
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(vfx.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment armorEquip = null;
        // Equipment goes out only when a setter marked the item dirty, and the flag is reset so
        // the next update skips it.
        if(isItemDirty) {
            armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Sends the current item unconditionally and leaves isItemDirty alone, so a pending change
        // is sent again on the next update.
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorEquip);
    }

    @Override
    public void setSmall(boolean flag) {
        // Changes only local state on both entities; no packet is sent here.
        armorStand.setSmall(flag);
        cloud.setSmall(flag);
    }

    @Override
    public void setModel(ItemStack item) {
        // Replaces the item reference only; nothing is sent until update or updateModel.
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
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        // No packet is sent when updateMeta returns null.
        if (armorMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setColor(Color color) {
        // Skips the work when the color equals the cached one; initialize clears the cache so the
        // first call always applies.
        if (color.equals(this.color))
            return;
        this.color = color;

        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        // Bukkit returns a copy of the meta, so the colored copy has to be written back with
        // setItemMeta.
        var meta = item.getItemMeta();
        baseItemEnum.color(meta, color);
        item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean flag) {
        // Guarded by the cached flag, so repeated calls with the same value leave the item
        // unchanged.
        if (isEnchant == flag)
            return;
        isEnchant = flag;

        // Level 1 vanishing curse is added through the unsafe method, which skips Bukkit's
        // item-type checks.
        if (flag)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);

        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        var meta = item.getItemMeta();
        // An item without meta (Bukkit returns null for AIR) is left untouched and is not marked
        // dirty.
        if (meta == null)
            return;
        meta.setCustomModelData(data);
        item.setItemMeta(meta);

        isItemDirty = true;
    }

    /*
     * Misc
     */
    @Override
    public void createRealRenderer() {
        // Passes the base entity's world and whichever item is currently visible, AIR when hidden.
        armorStand.createRealRenderer(vfx.getBase().getWorld(), isModelVisible ? item : empty);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
