/*
 * Shows a model item to nearby players through two client-only entities: an area effect cloud
 * carrying an invisible armor stand that wears the item on its head. initialize must run first,
 * since it creates both entities and the item that every other method uses. Setters change the
 * item in place and only mark it dirty, and update then moves both entities and sends the
 * equipment only when dirty. spawn and despawn send to all players in range or to one player, and
 * when the model is hidden, air is sent in place of the item.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
     * Sent as equipment when the model is hidden, so the stand shows nothing while the real item
     * is kept.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Set by each setter that changes what the stand wears; update sends the equipment and clears
     * it.
     */
    private boolean isItemDirty;
    private Color color;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    public VFXRendererImpl(VFX vfx) {
        this.vfx = vfx;
        rangeManager = vfx.getRangeManager();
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

        // The item must exist before the setters below, since they change it in place. The cached
        // color and enchant flag are cleared to match the fresh item, so the setters apply to it.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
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

        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);

        // The mount goes last, after both spawns, so the stand is linked to the cloud once both
        // exist on the client.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void spawn(Player player) {
        // Same packets and order as spawn(), but sent only to the given player.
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
        // One destroy packet removes both entities.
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
        // The stand's stored location is set to the VFX position by zeroing it and adding the
        // position.
        armorStand.getLocation().zero().add(vfx.getPosition());

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(vfx.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment armorEquip = null;
        // Equipment is sent only when a setter marked the item dirty; otherwise armorEquip stays
        // null. The flag is cleared once the packet is built.
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Sends the current item at once, whether or not it is dirty, and leaves the dirty flag as
        // it is, so the next update may send it again.
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorEquip);
    }

    @Override
    public void setSmall(boolean flag) {
        armorStand.setSmall(flag);
        cloud.setSmall(flag);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean flag) {
        isModelVisible = flag;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean flag) {
        armorStand.setGlowing(flag);
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        // A null metadata packet means there is nothing to send.
        if (armorMeta == null) {
            return;
        }
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setColor(Color color) {
        // Skips the work when the color is unchanged; because initialize clears the cached color
        // first, the first call always recolors the new item.
        if (color.equals(this.color)) {
            return;
        }
        this.color = color;

        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        // The generator's base item type decides how the color is applied to the meta, which is
        // then written back to the item.
        baseItemEnum.color(meta, color);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean flag) {
        // The cached flag keeps the enchantment from being added or removed twice; while it is
        // set, the item carries Curse of Vanishing at level 1.
        if (isEnchant == flag) {
            return;
        }
        isEnchant = flag;

        if (flag) {
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }
        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        ItemMeta meta = item.getItemMeta();
        // Items without meta, such as air, cannot carry custom model data, so they are left as
        // they are.
        if (meta == null) {
            return;
        }
        meta.setCustomModelData(data);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Hands the stand the VFX base's world and the item it shows, or air when the model is
        // hidden.
        armorStand.createRealRenderer(vfx.getBase().getWorld(), isModelVisible ? item : empty);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
