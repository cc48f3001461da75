/*
 * Draws one model bone as an invisible FakeArmorStand that wears an item on its head, and sends
 * its packets to the players that the bone's RangeManager reports in range. initialize() builds
 * the item and applies the pending data and colour. After that, the setters change the item and
 * set isItemDirty, so the next update() sends one equipment packet. update() does nothing until
 * initialization; after that, each call sends rotation, teleport and metadata. isC selects
 * calibrated teleports and the bone's exact rotation. Ghost bones hold AIR until setData builds a
 * real item from the stored colour and enchant state.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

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
     * A single shared AIR stack, sent instead of the item whenever the model is hidden.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    /**
     * setBone updates all three fields together; rendererBone is null when the bone is not a
     * Renderer.
     */
    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;

    private ItemStack item;
    private boolean isItemDirty;
    /**
     * -1 means no data has been chosen yet; initialize() then falls back to the blueprint's item
     * id for this bone.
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

        // The armour stand is small unless the blueprint bone passes the "large" check.
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(!bone.getBlueprintBone().check("large"));
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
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

        // The pending value is copied out and this.data is reset to -1 because setData returns
        // early when the value is unchanged. For example, with data 5 set before initialization,
        // the local copy holds 5, the field becomes -1, and setData(5) writes 5 into the new item.
        int data = this.data;
        if (this.data == -1)
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        this.data = -1;
        setData(data);

        // Nulling the field makes setColor's equals check fail, so the stored colour is really
        // applied to the fresh item.
        Color color = this.color;
        this.color = null;
        setColor(color);

        // Cleared so the setup changes are not re-sent by update(); spawn() sends the item itself.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // The spawn and full metadata packets are sent at once. The equipment packet is queued on
        // the model ticker, so it reads item and isModelVisible when the task runs, not when
        // spawn() is called.
        PacketPlayOutSpawnEntity spawnPacket = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadataPacket = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawnPacket, metadataPacket);
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnPacket = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadataPacket = armorStand.updateMeta(true);

        NetworkUtils.send(player, spawnPacket, metadataPacket);
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy despawn = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), despawn);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy despawn = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(player, despawn);
    }

    @Override
    public void update() {
        // Nothing is sent before initialize(), and before it runs item may still be unset.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());

        Packet<?> teleport;
        // isC selects the calibrated movement on FakeArmorStand; the other path uses plain
        // updatePosition.
        if (isC)
            teleport = armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition());
        else
            teleport = armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipment = null;
        // The equipment packet is sent only after an item change, and the flag is cleared so the
        // change goes out once.
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), teleport, meta, equipment);
    }

    @Override
    public void updateModel() {
        // Sends the equipment unconditionally and leaves isItemDirty as it is, so a pending change
        // is still sent again by the next update().
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        // The item is replaced as given; stored data, colour and enchant are not reapplied to it.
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
        // Metadata is sent immediately rather than on the next update(); the null check skips
        // sending when updateMeta returns nothing.
        armorStand.setGlowing(glowing);

        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        if (meta == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setColor(Color color) {
        if (color.equals(this.color))
            return;

        // The colour is stored even for a ghost so that reconstructGhostModel can apply it later.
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

        // The flag is stored before the ghost check so that a rebuilt ghost item gets the
        // enchantment.
        this.isEnchant = isEnchant;
        if (isGhost())
            return;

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
        // A ghost still holding AIR is first given a real item, so the custom model data has a
        // meta to attach to.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta itemMeta = item.getItemMeta();
        // When the item has no meta, the new data stays stored but the item is neither changed nor
        // marked dirty.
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
        // With isC the exact rotation is used. Otherwise the client approximation is used when
        // present, and the exact rotation only when it is null.
        if (isC)
            return bone.getRotation();

        EulerAngle clientRotation = bone.getClientAproxRotation();
        if (clientRotation != null)
            return clientRotation;

        return bone.getRotation();
    }

    private boolean isGhost() {
        // This is true only while a ghost bone still holds AIR; once setData has rebuilt the item,
        // the setters edit it like any other.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        // Rebuilds the item from the stored colour and enchant state but sets no custom model
        // data; setData applies that right after calling this.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);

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
