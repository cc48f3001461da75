/*
 * Renders one model bone to nearby players through a packet-only armor stand that wears the bone's
 * item on its head. The constructor builds the stand from the bone's position and rotation,
 * initialize creates the item, and after that update sends position, metadata and, when the item
 * changed, equipment to the players the range manager reports. The data, color, enchant and
 * visibility setters only edit the item and set isItemDirty, leaving the packet to the next update
 * or updateModel.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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
     * Shared AIR stack sent instead of the item while the model is hidden, and held by ghost bones
     * until they get data.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);
    private ModelBone bone;
    /**
     * Null when the bone is not a Renderer; initialize and isGhost dereference it, so they require
     * a Renderer bone.
     */
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Set by each setter that changes the item; cleared when update builds an equipment packet and
     * at the end of initialize.
     */
    private boolean isItemDirty;

    /**
     * -1 means no custom model data chosen yet; initialize then falls back to the blueprint's item
     * id for this bone.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;
    private boolean isInitialized = false;

    /**
     * When true, update sends calibrated teleports and getBoneRotation ignores the client
     * approximation.
     */
    private final boolean isC;

    public BoneRendererImplAC(ModelBone bone, boolean isC) {
        // setBone and the isC assignment must come before getBoneRotation, which reads both
        // fields.
        setBone(bone);

        this.isC = isC;
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        // The stand is small unless the blueprint bone passes the "large" check.
        armorStand.setSmall(!bone.getBlueprintBone().check("large"));
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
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
            data = (int) bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        // Reset so setData's equality check cannot skip writing the value onto the freshly created
        // item.
        this.data = -1;
        setData(data);

        Color color = this.color;
        // Cleared so setColor's equals test fails; otherwise the default WHITE would match itself
        // and never reach the new item.
        this.color = null;
        setColor(color);
        // Cleared because the spawn methods send the equipment themselves, so the first update
        // need not resend it.
        isItemDirty = false;
        isInitialized =true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity bundle = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), bundle, meta);

        // Equipment is sent from a task queued on the model ticker rather than with the spawn and
        // metadata; the lambda reads item and isModelVisible when it runs.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player p) {
        PacketPlayOutSpawnEntity bundle = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        NetworkUtils.send(p, bundle, meta);
        // Same deferred equipment send as spawn(), to this player only.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(p, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void despawn(Player p) {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(armorStand.getEntityId());

        NetworkUtils.send(p, packet);
    }

    @Override
    public void update() {
        // No packets go out before initialize has run, whatever setters were called earlier.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        Packet<?> pos = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment itemStack = null;
        if (isItemDirty) {
            itemStack = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), pos, meta, itemStack);
    }

    @Override
    public void updateModel() {
        // Sends equipment unconditionally but leaves isItemDirty untouched, so a pending change is
        // sent again on the next update.
        PacketPlayOutEntityEquipment itemStack = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), itemStack);
    }

    @Override
    public void setSmall(boolean value) {
        armorStand.setSmall(value);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean value) {
        this.isModelVisible = value;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean value) {
        armorStand.setGlowing(value);
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        // Nothing is sent when updateMeta yields null.
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setColor(Color color) {
        // The color is stored even for ghosts, so reconstructGhostModel can apply it once data
        // arrives.
        if (color.equals(this.color))
            return;
        this.color = color;
        if (isGhost())
            return;
        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean value) {
        if (isEnchant == value)
            return;
        // Stored before the ghost check for the same reason as color: reconstructGhostModel reads
        // isEnchant.
        isEnchant = value;
        if (isGhost())
            return;
        if (value)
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
        // A ghost still on AIR gets a fresh base item carrying the stored color and enchant before
        // the data is written, so from then on isGhost is false.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta itemMeta = item.getItemMeta();
        // Returns without marking the item dirty when it has no meta.
        if (itemMeta == null)
            return;
        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);

        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // The real renderer is created in the base entity's world, wearing the item or AIR when
        // hidden.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    /**
     * Calibrated mode uses the exact rotation; otherwise the client approximation wins and the
     * exact rotation is the fallback when it is null.
     */
    private EulerAngle getBoneRotation() {
        if (isC)
            return bone.getRotation();

        EulerAngle aproxRotation = bone.getClientAproxRotation();
        if (aproxRotation != null)
            return aproxRotation;

        return bone.getRotation();
    }

    private boolean isGhost() {
        // A ghost bone counts as a ghost only while it still holds AIR; after
        // reconstructGhostModel it is treated like any other bone.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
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
        return armorStand;
    }
}
