/*
 * Renders one model bone to nearby players with two client-only entities: an invisible armor stand
 * wearing the bone's item on its head, riding an area effect cloud that carries the position.
 * setBone binds the bone and its entity's range manager. initialize must run before spawn, update
 * or the setters, since it creates both entities and the item. Item changes (model, visibility,
 * color, enchant, data) only edit local state and set isItemDirty, so the next update sends one
 * equipment packet. Ghost bones keep an AIR item until setData rebuilds a real one.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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
     * Shared AIR stack sent as equipment whenever the model is hidden, and kept as the item of a
     * ghost bone.
     */
    private final static ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    /**
     * The bone cast to Renderer, or null when the bone does not implement it; getBoneRotation then
     * falls back to the bone's own rotation.
     */
    private Renderer rendererBone;
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by every item-changing setter and cleared by update after it sends the equipment packet,
     * so several changes before one update cost a single packet.
     */
    private boolean isItemDirty;
    /**
     * Last custom model data value applied; -1 means none was set, so initialize takes the
     * blueprint's item id for this bone.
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
        this.rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Both entities are small unless the blueprint bone passes the "large" check.
        boolean isSmall = !bone.getBlueprintBone().check("large");

        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(isSmall);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(isSmall);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);

        // A ghost bone keeps the AIR item and returns here, but is still marked initialized so
        // update() keeps its position and equipment in step.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        // Non-ghost bones get a fresh base item from the generator, and data and color are then
        // applied to it.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        int tempId = data;
        // Example: with data still -1 and the blueprint mapping this bone id to 12, tempId becomes
        // 12; data is reset to -1 first so setData's equality check does not skip the value, and
        // custom model data 12 is written onto the new item.
        if (data == -1)
            tempId = (int) bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        data = -1;
        setData(tempId);
        // Clear the stored color so setColor applies it to the new item
        Color tempColor = color;
        color = null;
        setColor(tempColor);

        isInitialized = true;
    }

    @Override
    public void spawn() {
        // The mount packet is sent last, after both spawns, so it refers to two entities the
        // client already has; the equipment shows empty when the model is hidden.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void spawn(Player player) {
        // Same packet sequence as spawn(), sent to one player only, such as one who just came into
        // range.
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
        // One destroy packet removes both the cloud and its armor stand passenger.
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
        // Skipped until initialize has created the entities.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // The stand's local location is reset to the bone position in place; only the cloud is
        // teleported, and the stand follows as its passenger.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);

        // Stays null unless an item change is pending.
        PacketPlayOutEntityEquipment armorEquip = null;
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Sends equipment right away whatever isItemDirty holds, and leaves the flag as it is.
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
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
        // Returns without sending when updateMeta yields no packet.
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        if (armorMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setColor(Color color) {
        // An equal color is ignored; initialize sets color to null first so the same color still
        // reaches a new item.
        if (color.equals(this.color))
            return;

        this.color = color;
        // On a ghost still holding AIR the color is only stored; reconstructGhostModel applies it
        // later.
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

        // Curse of Vanishing at level 1 gives the item an enchantment glint; addUnsafeEnchantment
        // skips the item-type checks.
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
        // A ghost holding AIR is first given a real base item with the stored color and enchant,
        // so the data below lands on a real item; afterwards isGhost is false because the item is
        // no longer AIR.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta meta = item.getItemMeta();
        // Without item meta there is nowhere to store the data, so the item is left unchanged and
        // not marked dirty.
        if (meta == null)
            return;
        meta.setCustomModelData(data);

        item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Builds a real entity in the base entity's world instead of a packet-only one, wearing
        // the same item spawn would show.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    private EulerAngle getBoneRotation() {
        return rendererBone != null ? rendererBone.getClientAproxRotation() : bone.getRotation();
    }

    private boolean isGhost() {
        // True only while the bone is a ghost and still holds the AIR item, so a ghost rebuilt by
        // setData is treated as a normal bone.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        // Rebuilds from the stored color and isEnchant, since those setters only recorded state
        // while the item was AIR.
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

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
