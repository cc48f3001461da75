/*
 * Renders one model bone as an armor stand that exists only in packets and wears the bone's item
 * in its head slot. setBone fixes the bone, its Renderer view and the range manager whose in-range
 * players receive every broadcast. initialize() builds the item from the blueprint's id for this
 * bone and must run before update() does anything. spawn() then sends the stand and queues its
 * equipment on the model ticker. Setters change the item or its look and mark it dirty, and
 * update() sends position, metadata and, when the item is dirty, equipment.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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
     * Sent in place of the item while the model is hidden, and kept as the item of ghost bones
     * until setData rebuilds it.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    private boolean isItemDirty;

    /**
     * -1 means no data has been chosen, so initialize falls back to the blueprint's id for this
     * bone.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;
    private boolean isInitialized = false;

    /**
     * Selects calibrated positioning and the exact bone rotation instead of the client
     * approximation.
     */
    private final boolean isC;

    public BoneRendererImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);
        this.isC = isC;
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setRotation(getBoneRotation());
        this.armorStand.setInvisible(true);
        // The stand is small unless the blueprint bone passes the "large" check.
        this.armorStand.setSmall(!bone.getBlueprintBone().check("large"));
        this.armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // A Renderer view of the same bone, or null when the bone is not one.
        this.rendererBone = bone instanceof Renderer r ? r : null;
        // Cached here, so broadcasts keep going to this model's range until setBone runs again.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // Ghost bones keep AIR but are still marked initialized, so update() moves them and
        // sends the item that setData later builds for them.
        if (rendererBone.isGhost()) {
            this.item = empty;
            this.isInitialized = true;
            return;
        }

        this.item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        int data = this.data;
        if (this.data == -1) {
            data = (int) bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        }
        // Reset so setData's equality check does not return early. If data was 7 before, the local
        // stays 7, this.data becomes -1, and setData(7) writes it to the new item.
        this.data = -1;
        setData(data);
        Color color = this.color;
        // Cleared for the same reason: the saved color (white unless set) is not equal to null, so
        // setColor applies it to the fresh item.
        this.color = null;
        setColor(color);

        // setData and setColor marked the item dirty. Clearing the flag keeps update() from
        // resending the item, which clients get through spawn()'s queued equipment packet.
        this.isItemDirty = false;
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);
        NetworkUtils.send(rangeManager.getPlayerInRange(), entity, metadata);
        // The task reads the item, visibility and in-range players when it runs, not when it is
        // queued, so it sends whatever is current at that time.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(
                        rangeManager.getPlayerInRange(),
                        armorStand.updateEquipment(isModelVisible ? item : empty)
                )
        );
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);
        NetworkUtils.send(player, entity, metadata);
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(
                        player,
                        armorStand.updateEquipment(isModelVisible ? item : empty)
                )
        );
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
        // Before initialize the item is unset, so nothing is moved or sent.
        if (!isInitialized)
            return;

        // Rotation is stored on the stand before the position and metadata packets are built.
        this.armorStand.setRotation(getBoneRotation());
        Packet packet = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        // Equipment is resent only when a setter marked the item dirty, and clearing the flag here
        // means each change goes out once.
        PacketPlayOutEntityEquipment equipment = null;
        if (this.isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            this.isItemDirty = false;
        }

        NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                packet,
                metadata,
                equipment
        );
    }

    @Override
    public void updateModel() {
        // Sends the current item, or AIR when hidden, at once and whatever the dirty flag says.
        // The flag is left as it is.
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                equipment
        );
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        // Only stored here; the next update() sends it.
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
        this.armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        // Nothing is sent when updateMeta returns null.
        if (metadata == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(Color color) {
        // A repeated color returns early. The argument must not be null because equals is called
        // on it.
        if (color.equals(this.color))
            return;

        this.color = color;

        // For a ghost still holding AIR, only the value is stored, and reconstructGhostModel
        // applies it once setData builds the item.
        if (isGhost())
            return;

        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);
        this.isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;

        this.isEnchant = isEnchant;

        if (isGhost())
            return;

        // The enchanted state is held as a level-1 vanishing curse, which is added or removed on
        // the item.
        if (isEnchant) {
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }
        this.isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        if (this.data == data)
            return;

        this.data = data;

        // A ghost bone still holding AIR gets a real item here, with the stored color and enchant,
        // before the data is written. After that, isGhost() is false.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta itemMeta = item.getItemMeta();
        // Without item meta, the item is left unchanged and not marked dirty, though this.data
        // already holds the new value.
        if (itemMeta == null)
            return;

        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);

        this.isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Passes the base entity's world and the item clients should currently see, or AIR when
        // hidden.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        // Calibrated mode always uses the exact rotation.
        if (this.isC) {
            return this.bone.getRotation();
        }

        EulerAngle clientAproxRotation = this.bone.getClientAproxRotation();

        // Use the approximation if it exists, otherwise send the real rotation
        if (clientAproxRotation != null) {
            return clientAproxRotation;
        }

        return this.bone.getRotation();
    }

    private boolean isGhost() {
        // True only for ghost bones whose item is still AIR, so it becomes false once
        // reconstructGhostModel has run.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        // Replaces the AIR item with a fresh base item and reapplies the color and enchant state
        // that setColor and setEnchant only recorded while the bone was a ghost.
        this.item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        this.item.setItemMeta(itemMeta);

        if (isEnchant) {
            this.item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            this.item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
