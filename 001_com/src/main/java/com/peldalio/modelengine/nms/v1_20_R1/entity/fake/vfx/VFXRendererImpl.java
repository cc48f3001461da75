/*
 * Shows a visual effect to players as two packet-only entities: an area effect cloud that carries
 * an invisible armor stand as its passenger, with the stand wearing an item in its head slot.
 * initialize builds that item from the generator's base item type and applies the vfx's color,
 * data, enchant and visibility. spawn and despawn send packets either to every player the range
 * manager reports or to one player. update re-reads position, rotation and yaw on each call, and
 * resends equipment only when a setter has marked the item dirty. The item setters read item, so
 * initialize must run before any of them.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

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
     * Shared AIR stack that is sent in place of item whenever isModelVisible is false, so the
     * model is hidden while both entities stay spawned.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by each setter that changes the item or its visibility, and cleared only in update once
     * the equipment packet is built; spawn and updateModel leave it as it is.
     */
    private boolean isItemDirty;

    /**
     * Last applied color and enchant state, so that setColor and setEnchant can skip work when the
     * value has not changed.
     */
    private Color color;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    public VFXRendererImpl(VFX vfx) {
        this.vfx = vfx;
        this.rangeManager = vfx.getRangeManager();

        Vector pos = vfx.getPosition();
        boolean small = vfx.isSmall();
        // Both entities start at the same vfx position with the same small flag and head display
        // slot. The stand is made invisible so only its head item shows; item is not created here.
        cloud = new FakeAreaEffectCloud(pos.getX(), pos.getY(), pos.getZ());
        cloud.setSmall(small);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(pos.getX(), pos.getY(), pos.getZ());
        armorStand.setRotation(vfx.getRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(small);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void initialize() {
        Vector pos = vfx.getPosition();
        cloud.setLocation(pos.getX(), pos.getY(), pos.getZ());
        armorStand.setLocation(pos.getX(), pos.getY(), pos.getZ());

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // The cached values are reset to match the fresh item, so the setters apply the vfx values.
        color = null;
        isEnchant = false;
        setColor(vfx.getColor());
        // setData returns without marking the item dirty when the item has no meta, so the data
        // value is then simply not applied.
        setData(vfx.getData());
        setEnchant(vfx.isEnchant());
        setModelVisible(vfx.isVisible());
    }

    @Override
    public void spawn() {
        // The mount packet is sent after both spawn packets, so it names entities the client
        // already knows.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity stand = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        // The cloud spawn goes through sendProtocolDependant with its own PacketDataFixer key,
        // separately from the other four packets.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), (Packet) cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) cloudMeta, (Packet) stand, (Packet) standMeta, (Packet) mount);

        // The equipment is sent later, as a ticker task. The lambda reads isModelVisible and item
        // when it runs, not when it is queued.
        ModelEngineAPI.getModelTicker().queueTask(
                () -> NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) armorStand.updateEquipment(isModelVisible ? item : empty))
        );
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity stand = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.sendProtocolDependant(player, (Packet) cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, (Packet) cloudMeta, (Packet) stand, (Packet) standMeta, (Packet) mount);

        ModelEngineAPI.getModelTicker().queueTask(
                () -> NetworkUtils.send(player, (Packet) armorStand.updateEquipment(isModelVisible ? item : empty))
        );
    }

    @Override
    public void despawn() {
        // One destroy packet carries both entity ids.
        PacketPlayOutEntityDestroy cloudDestroy = new PacketPlayOutEntityDestroy(new int[]{cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) cloudDestroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy cloudDestroy = new PacketPlayOutEntityDestroy(new int[]{cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(player, (Packet) cloudDestroy);
    }

    @Override
    public void update() {
        armorStand.setRotation(vfx.getRotation());
        // Zeroing and then adding changes the stand's existing location object in place rather
        // than replacing it.
        armorStand.getLocation().zero().add(vfx.getPosition());

        PacketPlayOutEntityTeleport cloudTp = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(vfx.getYaw(), false);
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment equipment = null;
        // Several setter calls between two updates still produce a single equipment packet,
        // because the flag is cleared here. For example, setColor followed by setEnchant yields
        // one packet on the next update.
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), (Packet) cloudTp, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) look, (Packet) standMeta, (Packet) equipment);
    }

    @Override
    public void updateModel() {
        // Sends the current item unconditionally and does not clear isItemDirty, so the next
        // update may send the same equipment again.
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) equipment);
    }

    @Override
    public void setSmall(boolean small) {
        // Only changes local entity state; no packet is sent until a later metadata update.
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        // The cached color and isEnchant still describe the previous item. A later setColor with
        // the same color is therefore skipped even though the new item may differ.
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
        // Unlike the other setters, this one sends metadata at once, but it sends nothing when
        // updateMeta returns null.
        armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) meta);
    }

    @Override
    public void setColor(Color color) {
        // color must not be null, because equals is called on it.
        if (color.equals(this.color))
            return;

        this.color = color;
        BaseItemEnum base = ModelEngineAPI.api.getGenerator().getBaseItemType();
        // Bukkit's getItemMeta returns a copy, so the edit takes effect only once setItemMeta
        // writes it back.
        ItemMeta meta = item.getItemMeta();
        base.color(meta, color);
        item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;

        this.isEnchant = isEnchant;
        if (isEnchant) {
            // addUnsafeEnchantment skips Bukkit's enchantment applicability checks, so the curse
            // is added whatever the base item type is.
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }

        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        // No comparison with the previous value is made here, so every call with a meta present
        // marks the item dirty.
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;

        meta.setCustomModelData(data);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Passes whichever item is currently shown, or AIR when the model is hidden.
        armorStand.createRealRenderer(vfx.getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        // The renderer's identity is that of the armor stand, not the cloud.
        return armorStand.getUuid();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
