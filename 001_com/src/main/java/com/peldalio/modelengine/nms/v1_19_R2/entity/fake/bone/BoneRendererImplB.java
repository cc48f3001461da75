/*
 * Renders one model bone to nearby players as two client-side fake entities: an invisible armor
 * stand wearing the bone's item on its head, riding an area-effect cloud that carries the
 * position. The constructor builds both entities, initialize() places them and builds the item,
 * spawn() sends spawn, metadata and mount packets and queues the equipment for later, and update()
 * moves them on each call. The color, enchant, data, model and visibility setters change the item
 * or its visibility and mark it dirty, so the next update() resends equipment. Ghost bones keep an
 * AIR item until setData() builds a real one.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import java.util.UUID;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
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
     * Shared AIR stack, sent in place of the item while the model is hidden and used as the ghost
     * placeholder.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    /**
     * Set by setBone() to the bone cast as Renderer, or null when the bone is not one; read for
     * ghost checks.
     */
    private Renderer rendererBone;
    /**
     * Replaced in setBone(), which the constructor calls before anything else.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    @Getter
    private final FakeAreaEffectCloud cloud;
    @Getter
    private final FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Raised by the setters and cleared by update() once it has built the equipment packet.
     */
    private boolean isItemDirty;
    /**
     * -1 means no custom model data chosen yet, so initialize() falls back to the blueprint's item
     * id for this bone.
     */
    private int data = -1;
    /**
     * Starts as white and is applied to the item again in initialize().
     */
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    private boolean isInitialized = false;

    public BoneRendererImplB(ModelBone bone) {
        setBone(bone);
        // Both entities are small unless the blueprint bone passes check("large").
        boolean small = !bone.getBlueprintBone().check("large");

        // The cloud holds the position and carries the armor stand as its passenger after spawn().
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(small);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // Uses the client approximate rotation when the bone has one, otherwise the exact
        // rotation.
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(small);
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
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // Ghost bones keep AIR but are still marked initialized, so update() moves them and
        // sends the item that setData later builds for them.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        // Non-ghost bones always start from a fresh base item, so earlier item changes are rebuilt
        // below.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        // A value stored by an earlier setData() call wins over the blueprint id.
        int data = this.data;
        if (this.data == -1)
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());

        // Resetting to -1 defeats setData()'s equality check: with data 5 stored, setData(5) would
        // return at once and leave the new item without model data.
        this.data = -1;
        setData(data);

        // Same trick for color: nulling the field makes color.equals(null) false, so setColor()
        // paints the new item.
        Color color = this.color;
        this.color = null;
        setColor(color);

        // Cleared because spawn() sends the equipment on its own.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        // The armor stand spawns with the bone's yaw; its metadata is the full set (true).
        PacketPlayOutSpawnEntity spawnASt = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata stMeta = armorStand.updateMeta(true);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // The cloud spawn goes through the protocol-dependent path with the spawn ride offset;
        // everything else follows in one send, with the mount last, after both entities.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, spawnASt, stMeta, mount);

        // Equipment is queued on the model ticker; the lambda reads item and isModelVisible when
        // it runs, not when spawn() was called.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player p) {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity spawnASt = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata stMeta = armorStand.updateMeta(true);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(p, spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(p, cloudMeta, spawnASt, stMeta, mount);

        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(p, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the armor stand.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void despawn(Player p) {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(p, packet);
    }

    @Override
    public void update() {
        // Nothing is sent until initialize() has run.
        if (!isInitialized) return;

        armorStand.setRotation(getBoneRotation());
        // The armor stand's location object is reset to zero and then set to the bone position in
        // place.
        armorStand.getLocation().zero().add(bone.getPosition());

        // Only the cloud is teleported; the armor stand rides it and gets just yaw and metadata
        // here.
        PacketPlayOutEntityTeleport cloudUpdate = cloud.updatePosition(bone.getPosition());

        PacketPlayOutEntity.PacketPlayOutEntityLook stYaw = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata stMeta = armorStand.updateMeta(false);

        // Stays null when no setter has marked the item dirty since the last update.
        PacketPlayOutEntityEquipment equip = null;
        if (isItemDirty) {
            // A hidden model sends AIR but keeps item, so setModelVisible(true) restores it on the
            // next update.
            equip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudUpdate, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), stYaw, stMeta, equip);
    }

    @Override
    public void updateModel() {
        // Sends equipment right away whatever the dirty flag says, and leaves the flag as it is.
        PacketPlayOutEntityEquipment equip = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equip);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    @Override
    public void setModel(ItemStack itemStack) {
        // Stored only; reaches players on the next update() or updateModel().
        item = itemStack;
        isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean modelVisible) {
        isModelVisible = modelVisible;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        // A null result means there is no metadata packet to send.
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setColor(Color color) {
        if (color.equals(this.color))
            return;

        this.color = color;
        // A ghost only records the color; reconstructGhostModel() applies it when a real item is
        // built.
        if (isGhost())
            return;

        // Coloring is delegated to the generator's base item type, which edits the meta before it
        // is written back.
        BaseItemEnum baseItem = ModelEngineAPI.api.getGenerator().getBaseItemType();

        ItemMeta meta = item.getItemMeta();
        baseItem.color(meta, color);

        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean enchant) {
        if (isEnchant == enchant)
            return;

        isEnchant = enchant;
        if (isGhost())
            return;

        // Curse of Vanishing at level 1 marks the item as enchanted; addUnsafeEnchantment skips
        // Bukkit's applicability check.
        if (enchant) item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else item.removeEnchantment(Enchantment.VANISHING_CURSE);

        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        // Equal data is ignored, which is why initialize() resets the field first.
        if (this.data == data)
            return;

        this.data = data;
        // A ghost bone gets a real item once model data is set
        if (isGhost())
            reconstructGhostModel();

        // Bukkit returns no meta for AIR, so an AIR item stops here without being marked dirty.
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;

        meta.setCustomModelData(data);

        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // The real renderer is created in the base entity's world with the currently visible item.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        // The client approximate rotation takes precedence when the bone provides it.
        EulerAngle approxRot = bone.getClientAproxRotation();
        if (approxRot != null)
            return approxRot;
        return bone.getRotation();
    }

    private boolean isGhost() {
        // A bone counts as a ghost only while its item is still AIR; once reconstructGhostModel()
        // runs, the setters work on the real item.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        // Replaces the AIR placeholder with a base item, then replays the stored color and enchant
        // state.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        // Same coloring as setColor(), without its checks
        BaseItemEnum baseItem = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        baseItem.color(meta, color);
        item.setItemMeta(meta);

        // And setEnchant()
        if (isEnchant) item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else item.removeEnchantment(Enchantment.VANISHING_CURSE);
    }
}
