/*
 * Shows one model bone to nearby clients as a pair of entities that exist only in packets: an
 * invisible armor stand wears the bone's item on its head and rides an area effect cloud that
 * carries the position. setBone captures the bone and its range manager, and initialize builds
 * both fake entities and the item. initialize must run before spawn, update or any setter that
 * edits the item. Setters for model, visibility, color, enchant and data change the item and raise
 * a dirty flag. update sends an equipment packet only while that flag is set, then clears it.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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
     * The AIR stack sent while the model is hidden; ghost bones also hold it, which isGhost
     * detects by its AIR type.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by every item or visibility change and cleared by update once the equipment packet is
     * built, so an unchanged item is not resent each tick.
     */
    private boolean isItemDirty;
    /**
     * Custom model data last applied; -1 means none yet, which initialize takes as the cue to look
     * up the blueprint's item id.
     */
    private int data = -1;
    /**
     * Starts as white, so initialize tints a fresh item white unless a color was stored earlier.
     */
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
        // Null for bones that are not Renderers; getBoneRotation then falls back to the bone's own
        // rotation.
        rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Bones without the blueprint's "large" flag are small, and the cloud and the stand share
        // that size.
        boolean isSmall = !bone.getBlueprintBone().check("large");
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(isSmall);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(isSmall);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);

        // Ghost bones keep AIR but are still marked initialized, so update() moves them and
        // sends the item that setData later builds for them.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        // On a repeated initialize the data stored earlier is kept; only when it is still -1 is
        // the blueprint id for this bone used.
        int tempId = data;
        if (data == -1)
            tempId = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        // Resetting to -1 defeats setData's equality check, so the value is written into the new
        // item even when it equals the old one.
        data = -1;
        setData(tempId);

        Color tempColor = color;
        // Nulling the field works the same way: color.equals(null) is false, so setColor reapplies
        // the tint to the new item.
        color = null;
        setColor(tempColor);

        isInitialized = true;
    }

    @Override
    public void spawn() {
        // The packets go out in one call in this order: cloud, armor stand, equipment, then the
        // mount that needs both entity ids to exist on the client.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip,
                mount);
    }

    /**
     * Sends the same packet set as spawn() but to one player, for example a viewer who has just
     * come into range.
     */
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
        // One destroy packet removes both entities by id.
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
        // Before initialize the fake entities are null, so updates are dropped.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // The stand's stored location is overwritten in place with the bone position; only the
        // cloud gets a teleport packet, and the stand follows as its passenger.
        armorStand.getLocation()
                .zero()
                .add(bone.getPosition());
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(bone.getPosition());

        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);
        // Stays null when nothing has changed since the last equipment packet.
        PacketPlayOutEntityEquipment armorEquip = null;
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Sends the equipment whether or not it is dirty, and leaves the flag as it is, so the
        // next update may send it again.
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
        isModelVisible = flag;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean flag) {
        armorStand.setGlowing(flag);
        // A null result means there is no metadata to send, and the method stops there.
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        if (armorMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setColor(Color color) {
        // An equal color causes no work; initialize nulls the field first to force the tint onto a
        // new item.
        if (color.equals(this.color))
            return;
        this.color = color;

        // A ghost still holding AIR only records the color; reconstructGhostModel applies it once
        // setData builds a real item.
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

        // A level-1 Curse of Vanishing gives the item its glint; addUnsafeEnchantment skips
        // Bukkit's applicability check.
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

        // A ghost still on AIR first gets a fresh base item carrying the stored color and enchant.
        // After that isGhost returns false and later setters edit the item directly.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta meta = item.getItemMeta();
        // Bukkit gives no meta for AIR, so in that case the data is stored but not written into
        // the item.
        if (meta == null)
            return;

        meta.setCustomModelData(data);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Builds a real armor stand in the base entity's world, wearing the item or AIR by the
        // visibility flag.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    private EulerAngle getBoneRotation() {
        // Renderer bones give a client-approximated rotation, and other bones give their plain
        // rotation.
        return rendererBone != null ? rendererBone.getClientAproxRotation() : bone.getRotation();
    }

    private boolean isGhost() {
        // True only while the ghost bone still holds AIR; once setData rebuilds the item it counts
        // as a normal bone.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    /**
     * Starts from a new base item, so the color and enchant state stored by earlier setters is
     * copied onto it here.
     */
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

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }

}
