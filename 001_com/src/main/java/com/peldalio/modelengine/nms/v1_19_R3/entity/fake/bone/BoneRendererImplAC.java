/*
 * Renders one model bone through a packet-only armor stand that wears the bone's item in its head
 * slot. initialize must run before update sends anything; it builds the item and applies the
 * stored data and color. spawn sends the spawn and metadata packets at once and queues the
 * equipment packet on the model ticker. Setters change the item and mark it dirty, and the next
 * update or updateModel sends the change. Ghost bones keep an AIR item until setData rebuilds a
 * real one.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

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
     * Shared AIR stack, sent instead of the item while the model is hidden and kept as the item of
     * ghost bones.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Set by every item change and cleared when update sends the equipment packet.
     */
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

    /**
     * Selects calibrated position packets and always uses the exact bone rotation.
     */
    private final boolean isC;

    public BoneRendererImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        this.isC = isC;

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        // The stand is small unless the blueprint bone checks "large".
        armorStand.setSmall(!bone.getBlueprintBone().check("large"));
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        rendererBone = bone instanceof Renderer b ? b : null;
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
        // this.data is reset to -1 so that setData's equality check can't skip. For example, a
        // stored 5 is kept in the local, the field becomes -1, and setData(5) then writes it onto
        // the new item.
        int data = this.data;
        if (this.data == -1)
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        this.data = -1;
        setData(data);

        Color color = this.color;
        // Nulled for the same reason, so setColor applies the stored color to the fresh item.
        this.color = null;
        setColor(color);
        // Changes made here are not flagged; the equipment packet queued by spawn carries the item
        // instead.
        isItemDirty = false;

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnPacket = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metaPacket = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawnPacket, metaPacket);

        // Equipment goes out only after the spawn and metadata packets, on a queued ticker task,
        // and the players in range are read when that task runs.
        ModelEngineAPI.getModelTicker().queueTask(() -> {
            NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(
                    isModelVisible ? item : empty));
        });
    }

    @Override
    public void spawn(Player p) {
        PacketPlayOutSpawnEntity spawnPacket = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metaPacket = armorStand.updateMeta(true);

        NetworkUtils.send(p, spawnPacket, metaPacket);

        ModelEngineAPI.getModelTicker().queueTask(() -> {
            NetworkUtils.send(p, armorStand.updateEquipment(
                    isModelVisible ? item : empty));
        });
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
        // Before initialize, nothing is sent.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());

        Packet<?> position = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) : armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);

        // Stays null unless an item change is pending.
        PacketPlayOutEntityEquipment equipment = null;
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), position, meta, equipment);
    }

    @Override
    public void updateModel() {
        // Sends the equipment packet unconditionally and leaves isItemDirty as it is.
        PacketPlayOutEntityEquipment packet = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void setSmall(boolean isSmall) {
        armorStand.setSmall(isSmall);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean isVisible) {
        // Hiding only swaps in the empty stack when equipment is sent; the item is kept, so
        // showing it again restores it.
        this.isModelVisible = isVisible;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean isGlowing) {
        armorStand.setGlowing(isGlowing);
        PacketPlayOutEntityMetadata packet = armorStand.updateMeta(false);
        // updateMeta(false) can return null, and then nothing is sent.
        if (packet == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void setColor(Color color) {
        if (color.equals(this.color))
            return;
        this.color = color;

        // For a ghost bone with an AIR item, the color is only recorded; reconstructGhostModel
        // applies it later.
        if (isGhost())
            return;
        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        baseItemEnum.color(meta, color);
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
        // The enchantment is Vanishing Curse at level 1, removed again when set to false.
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

        // A ghost bone gets a real item first, built with the recorded color and enchant, so the
        // data has an item to land on; after that isGhost is false.
        if (isGhost())
            reconstructGhostModel();
        ItemMeta meta = item.getItemMeta();
        // An item without meta is left unchanged and not marked dirty.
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
        if (isC)
            return bone.getRotation();
        // Without calibration, the client-approximated rotation is used when present, and the
        // exact rotation otherwise.
        EulerAngle cReq = bone.getClientAproxRotation();
        if (cReq != null)
            return cReq;
        else
            return bone.getRotation();
    }

    private boolean isGhost() {
        // True only while a ghost bone still holds AIR; once reconstructGhostModel replaces the
        // item, it is false.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        baseItemEnum.color(meta, color);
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
