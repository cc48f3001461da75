/*
 * Shows one model bone to players through a fake armor stand that wears an item on its head. The
 * constructor places the stand at the bone. `initialize` then builds the item with its custom
 * model data and color. `spawn` sends spawn and metadata packets at once and queues the equipment
 * packet as a later task. Each `update` call sends position and metadata, plus equipment only when
 * a setter has marked the item dirty. `isC` selects calibrated movement with the raw bone
 * rotation. Ghost bones keep an AIR item until `setData` rebuilds a real one.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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
     * Shared AIR item that is sent in place of the model while it is hidden.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    /**
     * Null when the bone is not a `Renderer`.
     */
    private Renderer rendererBone;
    /**
     * Supplies the players each packet is sent to; it starts as `EMPTY` until `setBone` replaces
     * it.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;
    private ItemStack item;
    private boolean isItemDirty;
    /**
     * -1 means no custom model data has been chosen yet.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    private boolean isInitialized = false;
    private final boolean isC;

    public BoneRendererImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        this.isC = isC;
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(!bone.getBlueprintBone().check("large"));
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // Ghost model use Air as the "item" so we need to handle the creation specially.
        if (rendererBone.isGhost()) {
            item = empty;
            // Returns before isInitialized is set, so update() does nothing for a ghost bone until setData rebuilds its item.
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        // Prefers data set before initialization; otherwise uses the blueprint's item id for this
        // bone.
        int data = this.data;
        if (this.data == -1)
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        // Resets the cached value so `setData`'s equality check cannot skip it. For example, a
        // blueprint id of 12 becomes data 12 on the new item, because -1 differs from 12.
        this.data = -1;
        setData(data);
        Color color = this.color;
        // Nulled for the same reason: `setColor` returns early when the color is unchanged.
        this.color = null;
        setColor(color);
        // Cleared because `spawn` sends the item through its queued equipment task.
        this.isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);
        NetworkUtils.send(rangeManager.getPlayerInRange(), spawn, metadata);

        // The equipment is sent in a later task, after the spawn packets.
        ModelEngineAPI.getModelTicker()
                .queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);
        NetworkUtils.send(player, spawn, metadata);

        ModelEngineAPI.getModelTicker()
                .queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(player, packet);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());

        // The position packet may be null when the position has not changed.
        Packet<?> packet = isC ?
                armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipment = null;
        // Equipment is only sent when a setter has changed the item or its visibility since the
        // last send.
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet, metadata, equipment);
    }

    @Override
    public void updateModel() {
        // Sends without clearing `isItemDirty`, so a pending change is sent again on the next
        // `update`.
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean isSmall) {
        armorStand.setSmall(isSmall);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        this.isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean isModelVisible) {
        // Hiding swaps the sent item for AIR and keeps the stored item, so the model can be shown
        // again unchanged.
        this.isModelVisible = isModelVisible;
        this.isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean isGlowing) {
        armorStand.setGlowing(isGlowing);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata != null)
            NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(Color color) {
        // Returns early when the color is unchanged; while the bone is a ghost, the color is only
        // stored for `reconstructGhostModel`.
        if (color.equals(this.color))
            return;
        this.color = color;
        if (isGhost())
            return;

        BaseItemEnum type = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        type.color(meta, color);
        item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;
        // The flag is stored even for a ghost bone so that reconstruction can apply it later.
        this.isEnchant = isEnchant;
        if (isGhost())
            return;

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
        // The first data value for a ghost bone replaces the AIR item with a real one and enables
        // `update`.
        if (isGhost()) {
            reconstructGhostModel();
            isInitialized = true;
        }

        ItemMeta meta = item.getItemMeta();
        // AIR items have no meta, so nothing more is written while the item is still AIR.
        if (meta == null)
            return;
        meta.setCustomModelData(data);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        // The non-C path prefers the client-approximated rotation and falls back to the bone's own
        // rotation when it is null.
        if (isC) {
            return bone.getRotation();
        } else {
            EulerAngle angle = bone.getClientAproxRotation();
            if (angle != null) {
                return angle;
            }
        }
        return bone.getRotation();
    }

    private boolean isGhost() {
        // True only while a ghost bone still holds AIR; after reconstruction, setters change the
        // real item.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        BaseItemEnum type = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        // Reapplies the stored color and enchant state, since setters skipped the item while it
        // was AIR.
        type.color(meta, color);
        item.setItemMeta(meta);

        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
