/*
 * Shows one model bone to players by pairing a client-only area effect cloud with an invisible
 * armor stand that rides it and wears the bone's item on its head. setBone caches the bone, its
 * Renderer view and the range manager. initialize must run before anything else, since it builds
 * both entities and the item. After that, update() sends position, yaw and pose each call. The
 * setters change the item and only mark it dirty, so equipment is sent on the next update(). A
 * ghost bone keeps an air item until setData builds a real one.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import lombok.Getter;

import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class BoneRendererImpl implements BoneRenderer {

    /**
     * Sent in place of the item whenever the model is hidden.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager;

    @Getter private FakeAreaEffectCloud cloud;
    @Getter private FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by every item change and cleared only in update(), so equipment goes out at most once
     * per change.
     */
    private boolean isItemDirty;

    /**
     * -1 means no custom model data has been chosen yet.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;

    private boolean isModelVisible = true;

    private boolean isInitialized = false;

    public BoneRendererImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Null when the bone is not a Renderer; getBoneRotation then falls back to the bone's own
        // rotation.
        this.rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Both entities are small unless the blueprint bone is marked "large".
        boolean isSmall = !bone.getBlueprintBone().check("large");
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(isSmall);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(isSmall);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);

        // Ghost bones start with an empty item but are still marked initialized, so update() keeps
        // sending their position and later equipment.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        // A data value already set is kept; otherwise the blueprint's item id for this bone is
        // used.
        int tempId = data;
        if (data == -1) {
            tempId = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        }
        // Resetting data to -1 and color to null defeats the equality checks in setData and
        // setColor, so both are applied to the newly created item.
        data = -1;
        setData(tempId);
        Color tempColor = this.color;
        this.color = null;
        setColor(tempColor);
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        // A hidden model is spawned wearing air, yet item is kept for when it is shown again.
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);

        // The mount packet is sent last, after both entities have been spawned.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.send(player, cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        // cloud and armorStand are null until initialize runs.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // Resets the stand's location vector in place to the bone position before the packets
        // below are built from it.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment armorEquip = null;
        // Equipment is sent only after an item change; when nothing has changed, null is passed in
        // its slot.
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Sends the equipment at once but leaves isItemDirty set, so update() may send it again.
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorEquip);
    }

    @Override
    public void setSmall(boolean flag) {
        // Only changes the local entities; no packet is sent here.
        armorStand.setSmall(flag);
        cloud.setSmall(flag);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean flag) {
        this.isModelVisible = flag;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean flag) {
        armorStand.setGlowing(flag);

        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        // updateMeta(false) can return null, and then nothing is sent.
        if (armorMeta == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setColor(Color color) {
        if (color.equals(this.color))
            return;

        // The color is stored even for a ghost, so reconstructGhostModel can apply it later.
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
    public void setEnchant(boolean flag) {
        if (isEnchant == flag)
            return;

        isEnchant = flag;
        if (isGhost())
            return;

        // Vanishing curse at level 1 supplies the glint; addUnsafeEnchantment bypasses Bukkit's
        // applicability checks.
        if (flag)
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
        // A ghost bone that is given data gets a real item built from the stored color and enchant
        // state, and from then on it is no longer a ghost.
        if (isGhost())
            reconstructGhostModel();
        ItemMeta meta = item.getItemMeta();
        // An air item has no meta, so nothing is applied and the item is not marked dirty.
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

    private EulerAngle getBoneRotation() {
        return rendererBone != null ? rendererBone.getClientAproxRotation() : bone.getRotation();
    }

    private boolean isGhost() {
        // True only while a ghost bone still wears air; once reconstructGhostModel has run, the
        // setters edit the item normally.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        // The new item is not marked dirty here; setData, its only caller, does that after
        // applying the data.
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
}
