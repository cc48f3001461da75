/*
 * Renders one model bone to clients as a packet-only pair: an invisible armor stand wearing the
 * bone's item on its head, mounted as a passenger of an area effect cloud that carries the
 * position. The constructor and setBone capture the bone, its renderer view and the range manager.
 * initialize builds the item, and only after it has run does update move the pair, turn the stand
 * and resend equipment when a setter has marked the item dirty. Color, enchant and custom model
 * data are cached in fields so repeated calls with the same value do nothing, and ghost bones keep
 * an AIR item until setData builds one.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

import java.util.UUID;

import lombok.Getter;

import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class BoneRendererImplB implements BoneRenderer {
    /**
     * Shared AIR stack sent as equipment whenever the model is hidden, and held by ghost bones
     * until setData replaces it.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    @Getter
    private final FakeAreaEffectCloud cloud;
    @Getter
    private final FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Set by every setter that changes what the stand should wear; update sends one equipment
     * packet and clears it.
     */
    private boolean isItemDirty;

    /* Caches */
    private int data = -1;
    /**
     * Last applied values. A data value of -1 means no custom model data was chosen yet, so
     * initialize falls back to the blueprint's id for this bone.
     */
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    /**
     * update returns at once until initialize has set this.
     */
    private boolean isInitialized = false;

    public BoneRendererImplB(ModelBone bone) {
        setBone(bone);
        // Bones are small unless the blueprint bone carries the "large" flag, and both entities
        // share that size.
        boolean small = !bone.getBlueprintBone().check("large");

        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(small);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        // Invisible, so only the head item is seen.
        armorStand.setInvisible(true);
        armorStand.setSmall(small);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Null when the bone is not a Renderer; initialize and isGhost read it.
        this.rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // Ghost bones keep AIR but are still marked initialized, so update() moves them and
        // sends the item that setData later builds for them.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        this.item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        int data = this.data;
        // -1 means setData was never called, so the blueprint's item id for this bone id is used
        // instead.
        if (this.data == -1)
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        // Resetting the cache stops setData's equality check from skipping. For example, a cached
        // 12 is copied to the local, this.data becomes -1, and setData(12) then writes 12 into the
        // new item's meta.
        this.data = -1;
        setData(data);
        Color color = this.color;
        // Nulling the cache makes color.equals(null) false, so setColor always paints the freshly
        // created item.
        this.color = null;
        setColor(color);

        // Cleared because spawn sends the current item itself, even though the setters above
        // flagged it.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        // The mount ties the stand to the cloud. update sends a teleport only for the cloud, and
        // the stand gets just a yaw look.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // The cloud spawn goes through the protocol-dependent path with the spawn ride offset, and
        // the other packets follow in order.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudMeta, spawn, meta, mount);

        // Equipment is sent from a task on the model ticker, not with the spawn packets. The
        // lambda reads item and isModelVisible when it runs, so changes made in between are
        // included.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(),
                        armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player,
                cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player,
                cloudMeta, spawn, meta, mount);

        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player,
                        armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized) return;

        armorStand.setRotation(getBoneRotation());
        // Moves the stand's stored location in place to the bone position without sending a
        // packet.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport tp = cloud.updatePosition(bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);

        // Stays null unless a setter marked the item dirty since the last send.
        PacketPlayOutEntityEquipment equip = null;
        if (isItemDirty) {
            equip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                tp, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(),
                look, meta, equip);
    }

    @Override
    public void updateModel() {
        // Sends unconditionally and leaves isItemDirty as it is, so a pending flag still causes
        // another send in update.
        PacketPlayOutEntityEquipment equip = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equip);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
        cloud.setSmall(small);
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

        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        // A null result means updateMeta produced no packet, so nothing is sent.
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setColor(Color color) {
        // An equal color is a no-op. The cache is still updated for a ghost bone holding AIR, so
        // reconstructGhostModel can apply it later.
        if (color.equals(this.color))
            return;

        this.color = color;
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

        // Vanishing curse at level 1 gives the item an enchantment glint, and removing it takes
        // the glint away.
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
        // A ghost bone still on AIR first gets a real item built with its cached color and
        // enchant. After that isGhost is false, so later setters edit the item directly. For
        // example, setData(5) on such a bone builds the base item and then writes 5 as custom
        // model data.
        if (isGhost()) {
            reconstructGhostModel();
        }

        ItemMeta meta = item.getItemMeta();
        // Without meta the item is left unchanged and not marked dirty.
        if (meta == null)
            return;

        meta.setCustomModelData(data);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Uses the shared AIR stack while the model is hidden.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(),
                isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        // The client-approximated rotation wins when present; otherwise the bone's own rotation is
        // used.
        EulerAngle rot = bone.getClientAproxRotation();
        if (rot != null)
            return rot;
        return bone.getRotation();
    }

    private boolean isGhost() {
        // True only while the bone is a ghost and no real item has been built for it yet.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        this.item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        baseItemEnum.color(meta, color);
        item.setItemMeta(meta);

        // Re-applies the cached enchant flag to the new item.
        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
    }
}
