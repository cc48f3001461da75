/*
 * Renders one model bone as a client-only armor stand that wears an item on its head, sending
 * packets to the players in the model's range. The constructor places the stand at the bone and
 * applies rotation and size. initialize builds the worn item, spawn shows it, and update, called
 * repeatedly, pushes position, metadata and any changed item. Setters for color, enchant, custom
 * model data and visibility change the item and mark it dirty, so the next update or updateModel
 * sends it. Ghost bones keep an air item until setData rebuilds a real one from the stored color
 * and enchant.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.UUID;

import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class BoneRendererImplAC implements BoneRenderer {

    /**
     * Air item sent in place of the model when it is hidden, and held as item by ghost bones.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;
    private ItemStack item;
    private boolean isItemDirty;

    /**
     * -1 means no value has been chosen yet; initialize then reads the bone's id from the
     * blueprint.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;

    private boolean isModelVisible = true;

    private boolean isInitialized = false;
    /**
     * Chooses the calibrated position path and the bone's exact rotation instead of the client
     * approximation.
     */
    private final boolean isC;

    public BoneRendererImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        this.isC = isC;
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setRotation(getBoneRotation());
        this.armorStand.setInvisible(true);

        /*
         * Configs for out of the box working
         * */
        this.armorStand.setSmall(!bone.getBlueprintBone().check("large"));
        this.armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Null when the bone is not a Renderer.
        this.rendererBone = bone instanceof Renderer ? (Renderer) bone : null;

        // Taken from the bone's modeled entity, so after setBone, packets go to that entity's
        // viewers.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {

        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // Ghost bones stop here with an air item, so later setters only record values until
        // setData rebuilds the item.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        var data = this.data;
        if (this.data == -1)
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        // Resetting the field before setData lets its equality guard pass. With 12 stored,
        // this.data becomes -1, so setData(12) sees a change and writes 12 onto the new item.
        this.data = -1;
        setData(data);
        var color = this.color;
        // Same method for color: a null field never equals the argument, so the color is applied
        // to the fresh item.
        this.color = null;
        setColor(color);

        // Cleared because spawn sends the item in its equipment packet anyway.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {

        /*
         * The equipment packet is sent one tick later, separately from the spawn and metadata packets.
         * */
        var entityPacket = armorStand.spawn(bone.getYaw());
        var delayedData = armorStand.updateMeta(true);
        NetworkUtils.send(rangeManager.getPlayerInRange(), entityPacket, delayedData);
        // The queued task reads item and isModelVisible when it runs, not when spawn is called.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {

        var entityPacket = armorStand.spawn(bone.getYaw());
        var delayedData = armorStand.updateMeta(true);
        NetworkUtils.send(player, entityPacket, delayedData);
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        var packet = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void despawn(Player player) {
        var packet = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(player, packet);
    }

    @Override
    public void update() {
        // Nothing is sent before initialize has set the item and location.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        var locationPacket = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition())
                : armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        var metaPacket = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment equipmentPacket = null;
        // Each item change is sent once, because the flag is cleared after the packet is built.
        if (isItemDirty) {
            equipmentPacket = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), locationPacket, metaPacket, equipmentPacket);
    }

    @Override
    public void updateModel() {
        // Sends the item without a dirty check and leaves isItemDirty unchanged, so a pending
        // change is sent again by the next update.
        var equipmentPacket = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipmentPacket);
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
        var metaPacket = armorStand.updateMeta(false);
        // No packet means updateMeta found nothing to send.
        if (metaPacket == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), metaPacket);
    }

    @Override
    public void setColor(Color color) {
        if (color.equals(this.color))
            return;

        this.color = color;
        // A ghost keeps the stored color, and reconstructGhostModel applies it later.
        if (isGhost())
            return;

        var baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        var meta = item.getItemMeta();
        baseItemType.color(meta, color);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;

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
        // Gives a ghost bone a real item with the stored color and enchant. After that, isGhost is
        // false and the model data below is written onto the item.
        if (isGhost())
            reconstructGhostModel();

        var meta = item.getItemMeta();
        if (meta == null)
            return;

        meta.setCustomModelData(data);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Uses the base entity's world and the item as viewers would see it, which is air when
        // hidden.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        // Calibrated renderers always use the exact rotation. Otherwise the client approximation
        // is used when present.
        if (isC)
            return bone.getRotation();
        var clientAproxRotation = bone.getClientAproxRotation();
        if (clientAproxRotation != null)
            return clientAproxRotation;
        return bone.getRotation();
    }

    private boolean isGhost() {
        // True only while the bone is a ghost and still holds the air item. Once
        // reconstructGhostModel runs, the setters change the item directly.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        var baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        var meta = item.getItemMeta();
        baseItemType.color(meta, color);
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
