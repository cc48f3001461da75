/*
 * Shows one model bone to players as an invisible fake armor stand wearing an item on its head,
 * and sends packets to whoever the modeled entity's range manager reports in range. The intended
 * order is setBone, then initialize, then spawn, with update called each tick. Setters for color,
 * enchant, data, model and visibility change the stored item and set isItemDirty, and the next
 * update resends the equipment once. Ghost bones hold an AIR item until setData rebuilds a real
 * one, keeping the stored color and enchant state.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
     * A shared AIR stack, sent when the model is hidden and held by ghost bones.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * When true, the next update sends an equipment packet and then clears the flag.
     */
    private boolean isItemDirty;
    /**
     * -1 means no model data has been applied yet, and initialize resets it to this value so
     * setData's equality check cannot skip.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;
    private boolean isInitialized = false;
    private final boolean isC; // Uses calibrated position updates

    public BoneRendererImplAC(ModelBone bone, boolean isC) {
        this.setBone(bone);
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

        // rendererBone is null when the bone does not implement Renderer.
        this.rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        // Caches the range manager, so calling setBone with a bone from another modeled entity
        // retargets who receives packets.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // Ghost bones start with the empty item until data or a model item is given.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        int itemData = data;
        // An existing data value other than -1 wins. Otherwise the blueprint's item id for this
        // bone is used, for example 12, and setData(12) then applies because data was reset to -1.
        if (data == -1)
            itemData = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());

        data = -1;
        setData(itemData);
        Color c = this.color;
        this.color = null; // This ensures it's applied
        setColor(c);

        // Cleared because spawn sends the current equipment anyway.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnPacket = armorStand.spawn(bone.getYaw());
        // Passing true asks for the full metadata at spawn, while update passes false.
        PacketPlayOutEntityMetadata metaPacket = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawnPacket, metaPacket);

        // Equipment is sent in a queued task after the spawn packets
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }
    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnPacket = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metaPacket = armorStand.updateMeta(true);
        NetworkUtils.send(player, spawnPacket, metaPacket);

        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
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

        // Rotation is set before the position and metadata packets are built, so they use this
        // tick's pose.
        armorStand.setRotation(getBoneRotation());

        // A calibrated position packet or a plain one is chosen from the constructor flag. Either
        // may be null when the bone did not move.
        Packet positionPacket = isC ?
                armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        // Passing false builds only the changed metadata, and the result can be null, as
        // setGlowing checks.
        PacketPlayOutEntityMetadata metaPacket = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipPacket = null;
        if (isItemDirty) {
            equipPacket = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), positionPacket, metaPacket, equipPacket);
    }

    @Override
    public void updateModel() {
        PacketPlayOutEntityEquipment update = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), update);
    }

    @Override
    public void setSmall(boolean isSmall) {
        armorStand.setSmall(isSmall);
    }

    @Override
    public void setModel(ItemStack newItem) {
        // The new item is only stored here, and the next update or updateModel sends it.
        this.item = newItem;
        isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean isVisible) {
        // Hiding sends the empty item but keeps the real one, so showing the bone again restores
        // it.
        this.isModelVisible = isVisible;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean isGlow) {
        armorStand.setGlowing(isGlow);

        PacketPlayOutEntityMetadata metaPacket = armorStand.updateMeta(false);
        // No packet is sent when updateMeta finds nothing changed.
        if (metaPacket == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), metaPacket);
    }

    @Override
    public void setColor(Color color) {
        if (color.equals(this.color))
            return;

        // The color is stored even for a ghost with no item, so reconstructGhostModel can apply it
        // later.
        this.color = color;

        if (isGhost()) {
            return;
        }
        BaseItemEnum type = ModelEngineAPI.api.getGenerator().getBaseItemType();

        var meta = item.getItemMeta();
        type.color(meta, color);
        item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;

        this.isEnchant = isEnchant;

        if (isGhost()) {
            return;
        }
        if (isEnchant) {
            // Adds a level 1 enchantment while leaving the item's other enchantments alone.
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }

        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        if (this.data == data)
            return;

        this.data = data;

        if (isGhost()) {
            // A ghost that receives data rebuilds a real base item with the stored color and
            // enchant, and the model data is then applied to that new item.
            reconstructGhostModel();
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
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
        if (isC)
            return bone.getRotation();

        EulerAngle angle = bone.getClientAproxRotation();
        if (angle != null)
            return angle;

        return bone.getRotation();
    }

    private boolean isGhost() {
        // True only while the item is still AIR, so once a real item exists, color and enchant
        // changes go to it as usual.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        BaseItemEnum type = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        type.color(meta, color);
        item.setItemMeta(meta);
        if (isEnchant) {
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
