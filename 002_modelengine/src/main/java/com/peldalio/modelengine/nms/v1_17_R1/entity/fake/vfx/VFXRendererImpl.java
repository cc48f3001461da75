/*
 * Shows a VFX model to players with two client-only entities: an invisible armor stand wearing the
 * model item in its head slot, mounted as passenger on an area effect cloud at the VFX position.
 * initialize must run before any other method, since it creates both entities and the item. The
 * model setters edit the item in place and only mark it dirty; update() sends position, yaw and
 * pose each call but equipment only when dirty. spawn and despawn target all players in range from
 * the VFX's range manager, or a single player.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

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
     * Worn instead of the model item while the model is hidden, so hiding never touches the item
     * itself.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;
    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Set by every model setter and cleared only by update(); spawn and updateModel send equipment
     * without clearing it.
     */
    private boolean isItemDirty;
    /**
     * Last applied color and enchant state, kept so setColor and setEnchant can skip changes that
     * would leave the item the same.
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
        Vector pos = this.vfx.getPosition();
        boolean isSmall = this.vfx.isSmall();

        this.cloud = new FakeAreaEffectCloud(pos.getX(), pos.getY(), pos.getZ());
        this.cloud.setSmall(isSmall);
        this.cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        this.armorStand = new FakeArmorStand(pos.getX(), pos.getY(), pos.getZ());
        this.armorStand.setRotation(this.vfx.getRotation());
        this.armorStand.setInvisible(true);
        this.armorStand.setSmall(isSmall);
        this.armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);

        // The item must exist before the setters below, which edit it in place. color and
        // isEnchant are cleared to match the fresh item, so setEnchant(false) here changes nothing.
        this.item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        this.color = null;
        this.isEnchant = false;
        // vfx.getColor() must not be null, because setColor calls equals on it; with color cleared
        // just above, this first call always applies.
        setColor(this.vfx.getColor());
        // setData returns early when the item has no meta, leaving the item unmarked.
        setData(this.vfx.getData());
        setEnchant(this.vfx.isEnchant());
        // Marks the item dirty, so the first update() after spawn resends equipment.
        setModelVisible(this.vfx.isVisible());
    }

    @Override
    public void spawn() {
        // Packets go out in this order so both entities exist on the client before metadata,
        // equipment and the mount that seats the armor stand on the cloud.
        PacketPlayOutSpawnEntity cloudSpawn = this.cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = this.cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = this.armorStand.spawn(this.vfx.getYaw());
        // Spawning passes true to updateMeta; update() and setGlowing pass false.
        PacketPlayOutEntityMetadata armorMeta = this.armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = this.armorStand.updateEquipment(
                this.isModelVisible ? item : empty);
        PacketPlayOutMount mount = this.cloud.addPassengers(this.armorStand.getEntityId());

        NetworkUtils.send(this.rangeManager.getPlayerInRange(),
                cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = this.cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = this.cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = this.armorStand.spawn(this.vfx.getYaw());
        PacketPlayOutEntityMetadata armorMeta = this.armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = this.armorStand.updateEquipment(
                this.isModelVisible ? item : empty);
        PacketPlayOutMount mount = this.cloud.addPassengers(this.armorStand.getEntityId());

        NetworkUtils.send(player, cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the armor stand.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(
                this.cloud.getEntityId(), this.armorStand.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(
                this.cloud.getEntityId(), this.armorStand.getEntityId());
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        this.armorStand.setRotation(this.vfx.getRotation());
        // Zeroes the vector returned by getLocation and adds the VFX position, so the armor
        // stand's stored location ends equal to the position without replacing the object.
        this.armorStand.getLocation().zero().add(this.vfx.getPosition());

        // Only the cloud is teleported; the armor stand follows as its passenger, getting just yaw
        // and pose packets.
        PacketPlayOutEntityTeleport cloudPosition = this.cloud.updatePosition(this.vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = this.armorStand.updateYaw(this.vfx.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = this.armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment armorEquip = null;
        // Equipment is rebuilt only after a setter changed the model, and the flag is cleared so
        // the next update does not resend it.
        if (this.isItemDirty) {
            armorEquip = this.armorStand.updateEquipment(this.isModelVisible ? item : empty);
            this.isItemDirty = false;
        }

        NetworkUtils.send(this.rangeManager.getPlayerInRange(),
                cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Sends equipment every call, whether or not the item is dirty, and leaves the dirty flag
        // as it is.
        PacketPlayOutEntityEquipment armorEquip = this.armorStand.updateEquipment(
                this.isModelVisible ? item : empty);

        NetworkUtils.send(this.rangeManager.getPlayerInRange(), armorEquip);
    }

    @Override
    public void setSmall(boolean flag) {
        // Only the stored flags change; no packet is sent until the next spawn or metadata update.
        this.armorStand.setSmall(flag);
        this.cloud.setSmall(flag);
    }

    @Override
    public void setModel(ItemStack item) {
        // Stores the given stack itself, so later setColor, setEnchant and setData edit this same
        // object in place.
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
        this.armorStand.setGlowing(flag);
        // A null packet means there is nothing to send, so no player is contacted.
        PacketPlayOutEntityMetadata armorMeta = this.armorStand.updateMeta(false);
        if (armorMeta == null)
            return;

        NetworkUtils.send(this.rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setColor(Color color) {
        if (color.equals(this.color))
            return;

        this.color = color;
        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        // Bukkit's getItemMeta returns a copy, so the edited meta must be written back with
        // setItemMeta for the change to reach the item.
        ItemMeta meta = this.item.getItemMeta();
        baseItemEnum.color(meta, color);
        this.item.setItemMeta(meta);

        this.isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean flag) {
        if (this.isEnchant == flag)
            return;

        this.isEnchant = flag;
        if (flag) {
            // addUnsafeEnchantment skips Bukkit's applicability check, so the enchantment is added
            // whatever the base item type is.
            this.item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            this.item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }

        this.isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        ItemMeta meta = this.item.getItemMeta();
        if (meta == null)
            return;

        // No cached value is compared here, so each call rewrites the meta and marks the item
        // dirty even when the number is unchanged.
        meta.setCustomModelData(data);
        this.item.setItemMeta(meta);

        this.isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // The real renderer gets the same visibility choice as the packets: the model item when
        // visible, otherwise the empty stack.
        this.armorStand.createRealRenderer(this.vfx.getBase().getWorld(), this.isModelVisible ? item : empty);
    }

    /**
     * Returns null until initialize has run.
     */
    public FakeAreaEffectCloud getCloud() {
        return this.cloud;
    }

    public FakeArmorStand getArmorStand() {
        return this.armorStand;
    }
}
