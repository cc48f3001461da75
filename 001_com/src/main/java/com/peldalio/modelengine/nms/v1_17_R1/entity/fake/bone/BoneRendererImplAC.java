/*
 * Shows one model bone to players as a fake armor stand wearing an item on its head, and keeps
 * that item's custom model data, color, enchantment and visibility in step with the bone. The
 * constructor sets up the stand and initialize builds the item. spawn then sends spawn and
 * metadata packets, followed by a queued equipment packet. Once initialized, each update call
 * sends position and metadata, plus equipment when isItemDirty is set. The item setters only
 * change the item and set isItemDirty, so their effect reaches players on the next update. All
 * packets go to the players that the modeled entity's RangeManager reports as in range.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class BoneRendererImplAC implements BoneRenderer {

    /**
     * Shared AIR stack that is sent in place of the item while the model is hidden, and that ghost
     * bones hold until setData builds their item.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    /**
     * Starts as RangeManager.EMPTY and is replaced in setBone, which the constructor calls first.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by every change to the item or its visibility; update sends one equipment packet for it
     * and clears the flag.
     */
    private boolean isItemDirty;
    /**
     * -1 means no custom model data has been applied yet, in which case initialize falls back to
     * the blueprint's item id for this bone.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    private boolean isInitialized = false;
    private final boolean isC;

    public BoneRendererImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);
        this.isC = isC;
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setRotation(getBoneRotation());
        this.armorStand.setInvisible(true);
        // Bones whose blueprint passes the "large" check get a normal-size stand; all others get a
        // small one.
        this.armorStand.setSmall(!bone.getBlueprintBone().check("large"));
        this.armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Null when the bone is not a Renderer, yet initialize and isGhost call it directly, so
        // those methods need a Renderer bone.
        this.rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // Ghost bones keep AIR but are still marked initialized, so update() moves them and
        // sends the item that setData later builds for them.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        // Example: if setData(5) ran before initialize, data is 5 and is reused; otherwise the
        // blueprint id is used. Resetting this.data to -1 stops setData's equality check from
        // skipping the value.
        int data = this.data;
        if (this.data == -1)
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        this.data = -1;
        setData(data);

        Color color = this.color;
        // Clearing the field makes setColor see a change even when the color is the same, because
        // equals against null is false, so the color is applied to the fresh item.
        this.color = null;
        setColor(color);
        // Cleared because spawn sends the equipment itself.
        isItemDirty = false;

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawn, meta);

        // The equipment packet is sent from a task on the model ticker, so item, isModelVisible
        // and the players in range are read when the task runs, not at spawn time.
        ModelEngineAPI.getModelTicker().queueTask(() -> {
            NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty));
        });
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        NetworkUtils.send(player, spawn, meta);

        ModelEngineAPI.getModelTicker().queueTask(() -> {
            NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty));
        });
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Nothing is sent until initialize has set the item and marked the bone initialized.
        if (!isInitialized)
            return;

        // Rotation is set before updateMeta so that the metadata built in this same call can
        // include it.
        armorStand.setRotation(getBoneRotation());

        // isC picks calibrated positioning, which matches getBoneRotation's use of the exact
        // rotation when isC is set.
        Packet position = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equip = null;
        if (isItemDirty) {
            equip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), position, meta, equip);
    }

    @Override
    public void updateModel() {
        PacketPlayOutEntityEquipment equip = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equip);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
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
        // Sends the metadata right away instead of waiting for update; a null packet means there
        // is nothing to send.
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setColor(Color color) {
        if (color.equals(this.color))
            return;

        this.color = color;

        // A ghost still holding AIR only records the color, and reconstructGhostModel applies it
        // when setData builds the item.
        if (isGhost())
            return;

        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;

        this.isEnchant = isEnchant;

        if (isGhost())
            return;

        // addUnsafeEnchantment skips Bukkit's check on whether the enchantment suits the item
        // type.
        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        if (this.data == data)
            return;

        this.data = data;

        // For a ghost still on AIR, the item is built first with the recorded color and
        // enchantment, so that the meta below exists.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta itemMeta = item.getItemMeta();
        // Without meta, the new data value is recorded but not applied, and the item is not marked
        // dirty.
        if (itemMeta == null)
            return;
        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        this.armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(),
                isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return this.armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        // With isC set the exact rotation is always used; otherwise the client approximation is
        // preferred whenever the bone provides one.
        if (isC)
            return bone.getRotation();

        EulerAngle clientAproxRotation = bone.getClientAproxRotation();
        if (clientAproxRotation != null)
            return clientAproxRotation;
        return bone.getRotation();
    }

    private boolean isGhost() {
        // Once reconstructGhostModel has replaced AIR, a ghost bone is treated like any other, and
        // the setters edit its item directly.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        // Replaces any previous item with a fresh base item and reapplies color and enchantment,
        // leaving custom model data to the calling setData.
        this.item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);

        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
    }

    public FakeArmorStand getArmorStand() {
        return this.armorStand;
    }
}
