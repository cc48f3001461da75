/*
 * Renders one model bone as an invisible FakeArmorStand that shows an item in its HEAD slot. The
 * class tracks the item's custom model data, color, enchantment and visibility, and marks it dirty
 * so update() sends equipment only after a change. The expected order is constructor, then
 * initialize (which builds the item), then spawn and repeated update calls; update does nothing
 * before initialize. isC selects calibrated position updates and the exact bone rotation over the
 * client-approximated one. Packets go to the players reported by the bone's RangeManager, and
 * ghost bones hold AIR until setData rebuilds a real item.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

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
     * Sent in place of the real item while the model is hidden, and held by ghost bones.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;
    private ItemStack item;
    private boolean isItemDirty;
    /**
     * -1 means no custom model data was chosen before initialize, which then falls back to the
     * blueprint's id for this bone.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;
    private boolean isInitialized = false;

    private final boolean isC;

    public BoneRendererImplAC(ModelBone bone, boolean isC) {
        // Must run before the armor stand is built, because rangeManager and the bone's position
        // are read from it.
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
        // initialize and isGhost call rendererBone, so they require a bone that implements
        // Renderer.
        rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // Ghost bones keep AIR but are still marked initialized, so update() moves them and
        // sends the item that setData later builds for them.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        int data = this.data;
        if (this.data == -1)
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        // Resetting makes setData's equality check pass. Example: setData(5) before initialize
        // stores 5; without the reset, setData(5) would return early and never write 5 into the
        // newly created item.
        this.data = -1;
        setData(data);

        Color color = this.color;
        // color.equals(null) is false, so setColor applies the stored color to the fresh item
        // instead of skipping it.
        this.color = null;
        setColor(color);
        // Cleared because spawn sends the item in its own queued equipment packet.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata updateMeta = armorStand.updateMeta(true);
        NetworkUtils.send(rangeManager.getPlayerInRange(), spawn, updateMeta);

        // The lambda reads item and isModelVisible when the task runs, not when it is queued.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata updateMeta = armorStand.updateMeta(true);
        NetworkUtils.send(player, spawn, updateMeta);

        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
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
        // The position packet and the meta packet can be null when nothing changed, and
        // updateEquipment stays null while the item is clean; all of them go to a single send
        // call.
        Packet updatePosition = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata updateMeta = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment updateEquipment = null;
        if (isItemDirty) {
            updateEquipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }
        NetworkUtils.send(rangeManager.getPlayerInRange(), updatePosition, updateMeta, updateEquipment);
    }

    @Override
    public void updateModel() {
        // Sends the item regardless of isItemDirty and leaves the flag unchanged.
        PacketPlayOutEntityEquipment packet = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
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
        PacketPlayOutEntityMetadata updateMeta = armorStand.updateMeta(false);
        if (updateMeta == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), updateMeta);
    }

    @Override
    public void setColor(Color color) {
        // An equal color makes no change; a ghost keeps the color only in the field, and
        // reconstructGhostModel applies it later.
        if (color.equals(this.color))
            return;
        this.color = color;

        if (isGhost())
            return;

        BaseItemEnum base = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        base.color(itemMeta, color);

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

        // For a ghost still holding AIR, a real base item is built first, so the custom model data
        // below has meta to go into.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta itemMeta = item.getItemMeta();
        // AIR has no meta, so the item is left unchanged and not marked dirty.
        if (itemMeta == null)
            return;
        itemMeta.setCustomModelData(data);

        item.setItemMeta(itemMeta);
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
        // Calibrated mode always uses the exact rotation; otherwise the client approximation is
        // preferred when it is not null.
        if (isC)
            return bone.getRotation();
        else {
            EulerAngle aprox = bone.getClientAproxRotation();
            if (aprox != null)
                return aprox;
            else
                return bone.getRotation();
        }
    }

    private boolean isGhost() {
        // Once setData has given a ghost bone a real item, this returns false, and setColor and
        // setEnchant then edit that item directly.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    /**
     * Rebuilds the item from the stored color and enchant state; setData then writes the model
     * data and marks the item dirty.
     */
    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        BaseItemEnum base = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        base.color(itemMeta, color);
        item.setItemMeta(itemMeta);

        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
