/*
 * Drives one model bone on the client through two packet-only entities: an invisible armor stand
 * wearing the bone's item on its head, riding an area effect cloud that carries the bone's
 * position. initialize() must run before any other call because it creates both entities and
 * builds the item. spawn/despawn send the full entity set to the players in range or to a single
 * player. update() sends movement every call and resends equipment only when a setter has marked
 * the item dirty. The setters change color, enchantment, custom model data and visibility on the
 * item, and bones flagged as ghost hold AIR until setData builds a real item.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
     * Shared AIR stack equipped in place of the model while it is hidden, and held by ghost bones
     * until setData builds their item.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;

    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    private ItemStack item;
    private boolean isItemDirty;
    /**
     * -1 means no custom model data has been chosen yet, so initialize falls back to the
     * blueprint's item id for this bone.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    /**
     * Hiding the model keeps the built item and equips empty instead, so showing it again needs no
     * rebuild.
     */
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
        // Bones without the "large" flag make both entities small.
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
        // If a value was stored before initialize it wins over the blueprint id; resetting data to
        // -1 keeps setData from returning early when the id equals the stored value.
        int tempId = data;
        if (data == -1)
            tempId = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        data = -1;
        setData(tempId);
        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        // Clearing color first makes the equals check in setColor fail, so the stored color is
        // written into the new item's meta even when it is still WHITE.
        Color tempColor = color;
        color = null;
        setColor(tempColor);

        isInitialized = true;
    }

    @Override
    public void spawn() {
        // Packet order matters: both entities are spawned and given metadata before the mount
        // packet refers to their ids.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        // The bone's yaw goes into the armor stand's spawn packet so it appears already facing the
        // right way.
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta,
                armorSpawn, armorMeta,
                armorEquip,
                mount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(player, cloudSpawn, cloudMeta,
                armorSpawn, armorMeta,
                armorEquip,
                mount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes the cloud and the armor stand together.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());

        NetworkUtils.send(player,
                remove);
    }

    @Override
    public void update() {
        // Called before initialize, the entities do not exist yet, so nothing is sent.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // The armor stand rides the cloud, so its stored location is only reset in place to the
        // bone position with no packet; only the cloud is teleported.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment armorEquip = null;
        // Equipment is resent only after setModel, setModelVisible, setColor, setEnchant or
        // setData changed something, then the flag is cleared so the next tick skips it.
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudPosition,
                armorYaw,
                armorPose,
                armorEquip);
    }

    @Override
    public void updateModel() {
        // Unlike update, this sends the equipment regardless of isItemDirty and leaves the flag as
        // it is.
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                armorEquip);
    }

    @Override
    public void setSmall(boolean flag) {
        armorStand.setSmall(flag);
        cloud.setSmall(flag);
    }

    @Override
    public void setModel(ItemStack item) {
        // Nothing is sent here; the next update() picks the new item up through isItemDirty.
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

        // updateMeta(false) can return null, and then there is nothing to send.
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        if (armorMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                armorMeta);
    }

    @Override
    public void setColor(Color color) {
        // Setting the same color again, e.g. WHITE onto WHITE, returns with no meta write and no
        // resend.
        if (color.equals(this.color))
            return;

        this.color = color;
        // For a ghost bone still on AIR the color is only recorded; reconstructGhostModel applies
        // it when setData builds the item.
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
        // The stored flag is updated even for a ghost bone still on AIR, so reconstructGhostModel
        // can apply it later.
        if (isEnchant == flag)
            return;

        isEnchant = flag;
        if (isGhost())
            return;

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

        // A ghost bone gets a fresh base item with the stored color and enchantment first, so the
        // custom model data below lands on a real item.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta meta = item.getItemMeta();
        // An item without meta, such as AIR, cannot carry custom model data, so it stays as it is
        // and is not marked dirty.
        if (meta == null)
            return;

        meta.setCustomModelData(data);
        item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Builds the stand in the base entity's world with the same item choice that the packets
        // use.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    private EulerAngle getBoneRotation() {
        // Renderer bones use the client-approximated rotation; other bones use their raw rotation.
        return rendererBone != null ? rendererBone.getClientAproxRotation() : bone.getRotation();
    }

    private boolean isGhost() {
        // True only while the bone is a ghost and still holds AIR; once setData has built an item
        // the bone is handled like any other.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        this.item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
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
