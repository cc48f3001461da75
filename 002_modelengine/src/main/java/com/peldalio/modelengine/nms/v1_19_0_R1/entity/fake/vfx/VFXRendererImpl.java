/*
 * Renders a VFX as two client-only entities: an area effect cloud with an invisible armor stand
 * mounted on it, the stand wearing the VFX item in its head slot. initialize builds both entities
 * and the item, and it must run before any other method because those fields start null. The spawn
 * and despawn methods send the same packet set either to every player the RangeManager reports in
 * range or to one player. The item setters and setModelVisible set isItemDirty. update sends
 * position, yaw and pose on every call but resends equipment only while that flag is set.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
     * Sent in place of the item while the model is hidden, so hiding never touches the stand's own
     * invisibility flag.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by the setters that change what the head slot should show; only update clears it, after
     * resending equipment.
     */
    private boolean isItemDirty;
    /**
     * Holds the last applied color and enchant state, so that setColor and setEnchant can skip
     * unchanged values.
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

        // Both entities start at the VFX position; the cloud is the vehicle and the stand its
        // passenger.
        cloud = new FakeAreaEffectCloud(pos.getX(), pos.getY(), pos.getZ());
        cloud.setSmall(isSmall);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(pos.getX(), pos.getY(), pos.getZ());
        armorStand.setRotation(vfx.getRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(isSmall);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);

        // A fresh base item on each call, so changes made to an earlier item are dropped.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // The cached values are cleared to match the fresh item, so this call always applies the
        // color.
        color = null;
        isEnchant = false;
        setColor(vfx.getColor());
        setData(vfx.getData());
        // isEnchant was just cleared, so a false value here changes nothing.
        setEnchant(vfx.isEnchant());

        setModelVisible(vfx.isVisible());
    }

    @Override
    public void spawn() {
        // The spawn packets precede the metadata, equipment and mount packets that refer to their
        // ids. The mount packet is sent last, once both entities exist on the client.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudSpawn, cloudMeta,
                armorSpawn, armorMeta, armorEquip,
                mount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(player,
                cloudSpawn, cloudMeta,
                armorSpawn, armorMeta, armorEquip,
                mount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(new int[] {
                cloud.getEntityId(),
                armorStand.getEntityId()
        });

        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(new int[] {
                cloud.getEntityId(),
                armorStand.getEntityId()
        });

        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        // The stand's stored location is zeroed and then set to the VFX position. Only the cloud
        // gets a teleport packet; the stand rides it as passenger.
        armorStand.setRotation(vfx.getRotation());
        armorStand.getLocation().zero().add(vfx.getPosition());
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(vfx.getPosition());

        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(vfx.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment armorEquip = null;
        // Equipment is resent only when a setter marked the item dirty; otherwise a null entry is
        // passed to send in its slot.
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudPosition,
                armorYaw,armorPose,armorEquip);
    }

    @Override
    public void updateModel() {
        // Sends equipment on every call and leaves isItemDirty as it is, so a flag that is already
        // set still causes one more resend in the next update.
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
        // The stack is kept by reference, and later setColor, setEnchant and setData edit it. The
        // cached color and enchant state are not reset, so passing the previous value to those
        // setters leaves this stack unchanged.
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean flag) {
        // Entity visibility is unchanged; this only picks between item and the empty stack for the
        // next equipment send.
        isModelVisible = flag;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean flag) {
        armorStand.setGlowing(flag);

        // Nothing is sent when updateMeta returns null.
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        if (armorMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                armorMeta);
    }

    @Override
    public void setColor(Color color) {
        // A color equal to the cached one returns early, leaving the item and the dirty flag
        // alone.
        if (color.equals(this.color))
            return;

        this.color = color;

        // The base item type decides how the color is written into the meta.
        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        baseItemEnum.color(meta, color);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean flag) {
        if (this.isEnchant == flag)
            return;

        this.isEnchant = flag;

        // Curse of vanishing at level 1 is added or removed as the enchant marker.
        // addUnsafeEnchantment bypasses Bukkit's check that the enchantment fits the item.
        if (flag)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        // There is no equality check, so every call marks the item dirty. A stack without meta,
        // such as air, is left unchanged.
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;

        meta.setCustomModelData(data);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Passes the current item or the empty stack, following the model's visibility.
        armorStand.createRealRenderer(vfx.getBase().getWorld(), isModelVisible ? item : empty);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
