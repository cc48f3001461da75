/*
 * Draws one model bone on clients as a FakeArmorStand that wears an item in its head slot, sending
 * packets to the players the bone's range manager reports. The constructor binds the bone and
 * places the stand. initialize() must run before update() sends anything, because it builds the
 * item and sets isInitialized. The setters for model, visibility, color, enchant and data edit the
 * held item and mark it dirty, and the next update() sends the new equipment along with position
 * and metadata. While isModelVisible is false, an AIR stack is sent in place of the item.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
     * One AIR stack, shared by all instances, is sent while the model is hidden and is held as the
     * item of a ghost bone.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;

    private ItemStack item;
    private boolean isItemDirty;
    /**
     * -1 means no data has been chosen yet, so initialize falls back to the blueprint's item id
     * for this bone.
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
        // isC must be assigned before this call, because getBoneRotation branches on it.
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        // The stand is small unless the blueprint bone passes the large check.
        armorStand.setSmall(!bone.getBlueprintBone().check("large"));
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // rendererBone holds the same bone only when it implements Renderer, and is null
        // otherwise; the ghost checks go through it.
        rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        // The range manager comes from the bone's modeled entity, so rebinding the bone also
        // changes who receives every later send.
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // Ghost bones carry an empty item until setData rebuilds it; update() still tracks them.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        int data = this.data;
        if (this.data == -1)
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());

        // Clearing this.data first keeps setData's equality check from returning early.
        this.data = -1;
        setData(data);

        Color color = this.color;
        // Nulling this.color makes color.equals(this.color) false, so the stored color is applied
        // to the new item. The dirty flag is then cleared so update() does not resend the
        // equipment.
        this.color = null;
        setColor(color);
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {

        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata
                metadata = armorStand.updateMeta(true);
        NetworkUtils.send(rangeManager.getPlayerInRange(), entity, metadata);

        // Equipment goes out in a ticker task after the spawn and metadata packets. The lambda
        // reads item and isModelVisible when it runs, so changes made before then are included.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity entity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(true);
        NetworkUtils.send(player, entity, metadata);

        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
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
        // Nothing is sent before initialize() has run.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());

        // With isC the calibrated position update is used, otherwise the plain one.
        Packet
                packet = isC ?
                armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) : armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipment = null;
        // A new equipment packet is built only when a setter has marked the item dirty, and the
        // flag is cleared once the packet exists.
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), packet, metadata, equipment);
    }

    @Override
    public void updateModel() {
        // This sends equipment whatever isItemDirty says and leaves the flag unchanged, so a
        // pending change goes out again on the next update().
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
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
        // The metadata is sent at once instead of waiting for update(); a null result is not sent.
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(Color color) {
        // An equal color returns early. The color is stored even for a ghost, so
        // reconstructGhostModel can apply it later.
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
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;
        this.isEnchant = isEnchant;

        if (isGhost())
            return;

        // addUnsafeEnchantment skips Bukkit's level and item checks when adding VANISHING_CURSE at
        // level 1.
        if (isEnchant) {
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

        // A ghost whose item is still AIR first gets a fresh base item with the stored color and
        // enchant, and the custom model data below is then set on that new item.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta itemMeta = item.getItemMeta();
        // A null meta, which an AIR stack has, leaves the data stored but the item unchanged.
        if (itemMeta == null)
            return;
        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // The real renderer gets the world of the modeled entity's base and the item as it is
        // currently shown.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        // With isC the exact rotation is always used; otherwise the client approximation is used
        // when it is present.
        if (isC)
            return bone.getRotation();

        EulerAngle clientAproxRotation = bone.getClientAproxRotation();
        if (clientAproxRotation != null)
            return clientAproxRotation;

        return bone.getRotation();
    }

    private boolean isGhost() {
        // A ghost counts as one only while its item is still the AIR placeholder; after
        // reconstructGhostModel it takes the normal path.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        // This replaces the held item outright. The enchant is set in both directions so the new
        // stack matches isEnchant.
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
