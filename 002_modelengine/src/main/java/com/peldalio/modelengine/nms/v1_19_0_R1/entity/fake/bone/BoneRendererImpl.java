/*
 * Shows one model bone to nearby players as two client-only entities: an invisible armor stand
 * that wears the bone's item on its head, riding an area effect cloud. initialize builds both
 * entities and the item, and must run before the other methods because they use those entities and
 * the item. spawn and despawn send the entity packets, and update moves the cloud and re-poses the
 * stand each tick. The setters for item, color, enchant, data and visibility change the cached
 * item and mark it dirty, and the next update or updateModel sends the new equipment.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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

public class BoneRendererImpl implements BoneRenderer {

    /**
     * Air item worn while the model is hidden or the bone is a ghost.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    /**
     * The same bone cast to Renderer, or null when the bone is not one; getBoneRotation relies on
     * that null check.
     */
    private Renderer rendererBone;
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set whenever the worn item or its visibility changes, and cleared only by update after it
     * sends an equipment packet.
     */
    private boolean isItemDirty;

    // Client side data
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;

    /**
     * When false, every equipment packet sends the air item instead of the model item.
     */
    private boolean isModelVisible = true;

    private boolean isInitialized = false;

    public BoneRendererImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // A pattern instanceof leaves rendererBone null for bones that are not Renderers.
        this.rendererBone = bone instanceof Renderer renderer ? renderer : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // The entities are small unless the blueprint bone's check for "large" passes.
        boolean isSmall = !bone.getBlueprintBone().check("large");
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(isSmall);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(isSmall);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);

        // A ghost bone wears air and skips the data and color setup, but isGhost stays true only
        // while the item is still air.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        int tempId = data;
        // With no earlier setData, the item id comes from the blueprint's item-id map, keyed by
        // this bone's id.
        if (data == -1)
            tempId = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());

        // data is reset to -1 so that setData sees a changed value and writes it onto the newly
        // created item instead of returning early.
        data = -1;
        setData(tempId);

        // Clear the cached color so setColor applies it to the new item
        final Color tempColor = color;
        color = null;
        setColor(tempColor);

        isInitialized = true;
    }

    @Override
    public void spawn() {
        final PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        final PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        // Both entities spawn before the mount packet, so the client already knows both ids when
        // the stand is attached to the cloud. The stand's metadata is sent in full (true) here.
        final PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        final PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        final PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        final PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void spawn(Player player) {
        final PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        final PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        final PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        final PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        final PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        final PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.send(player, cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void despawn() {
        final PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        final PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        // Returns early until initialize has created the cloud and the stand.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // This updates only the stand's server-side location. The client moves the stand through
        // the cloud teleport, because the stand rides the cloud.
        armorStand.getLocation().zero().add(bone.getPosition());

        final PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(bone.getPosition());
        final PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        final PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);
        // Stays null when nothing changed the item since the last update, so no equipment packet
        // is built.
        PacketPlayOutEntityEquipment armorEquip = null;
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Always sends the current item, but leaves isItemDirty as it is, so a pending change is
        // sent again on the next update.
        final PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorEquip);
    }

    @Override
    public void setSmall(boolean flag) {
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
        final PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        // A null metadata packet means there is nothing to send.
        if (armorMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setColor(Color color) {
        // Returns early when the color has not changed. initialize gets past this check by first
        // setting color to null, since a non-null color never equals null.
        if (color.equals(this.color))
            return;

        this.color = color;
        // A ghost that still wears air only caches the color; reconstructGhostModel applies it
        // later.
        if (isGhost())
            return;

        final BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        final ItemMeta meta = item.getItemMeta();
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

        if (flag) {
            // Curse of vanishing is added at level 1 with addUnsafeEnchantment, which gives the
            // worn item the enchanted glint.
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
        // The first data given to a ghost replaces its air item with a real base item. After that,
        // isGhost returns false and the later setters change the item directly.
        if (isGhost())
            reconstructGhostModel();

        final ItemMeta meta = item.getItemMeta();
        // Items without meta, such as air, get no custom model data and are not marked dirty.
        if (meta == null)
            return;

        meta.setCustomModelData(data);
        this.item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    private EulerAngle getBoneRotation() {
        // A Renderer bone uses its client approximate rotation; any other bone uses its plain
        // rotation.
        return rendererBone != null ? rendererBone.getClientAproxRotation() : bone.getRotation();
    }

    private boolean isGhost() {
        // True only for a ghost bone whose item is still air.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        // Rebuilds the item from the base item type, then reapplies the cached color and enchant
        // state that the setters stored while the bone was a ghost.
        this.item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        final BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        final ItemMeta meta = item.getItemMeta();
        baseItemEnum.color(meta, color);
        item.setItemMeta(meta);
        if (isEnchant) {
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
