/*
 * Shows one model bone to players through packets alone: an invisible fake armor stand rides a
 * fake area effect cloud at the bone's position and wears the bone's item on its head. setBone
 * caches the bone, its Renderer view and the range manager, initialize builds both fake entities
 * and prepares the item, and the spawn, update and despawn methods then turn that state into
 * packets for players in range or for one player. Color, enchant, custom model data, model and
 * visibility setters only change the item or visibility and raise a dirty flag, which update
 * consumes by sending one equipment packet. initialize must run before spawn, update or any setter
 * that touches the entities or the item.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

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
     * AIR stack worn in place of the item while the model is hidden, and held as the item of a
     * ghost bone.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    /**
     * The bone itself when it implements Renderer, else null; it supplies the client rotation and
     * the ghost check.
     */
    private Renderer rendererBone;
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Raised by every item or visibility change; update sends one equipment packet and clears it.
     */
    private boolean isItemDirty;
    /**
     * Custom model data last applied; -1 makes initialize take the id from the blueprint.
     */
    private int data = -1;
    /**
     * Stored even while the bone is a ghost so reconstructGhostModel can dye the new item with it.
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
        rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Both fake entities are small unless the blueprint bone checks "large".
        boolean isSmall = !bone.getBlueprintBone().check("large");

        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(isSmall);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // Rotation is set before the first spawn so the full metadata already carries the pose.
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(isSmall);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);

        // A ghost bone keeps AIR and returns before isInitialized is set, so update() sends
        // nothing for it until reconstructGhostModel gives it a real item.
        if (rendererBone.isGhost()) {
            item = empty;
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // A value other than -1 already in data is kept; otherwise the blueprint's item id for
        // this bone id is used.
        int tempId = data;
        if (data == -1)
            tempId = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        // data is reset so setData's equality check cannot skip and the id is written onto the
        // newly created item, e.g. tempId 12 with data -1 gives 12.
        data = -1;
        setData(tempId);
        Color tempColor = color;
        // Nulling color makes setColor's equals check fail (WHITE.equals(null) is false), so the
        // stored color is applied to the fresh item.
        color = null;
        setColor(tempColor);
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        // Packets go out cloud first, then the armor stand with full metadata and equipment, and
        // the mount last, once both entity ids exist.
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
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
        // One destroy packet removes both the cloud and its armor stand.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(new int[] { cloud.getEntityId(), armorStand.getEntityId() });
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(new int[] { cloud.getEntityId(), armorStand.getEntityId() });
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // Should be set the rotation and offset position BEFORE
        // sending updates to the client
        armorStand.setRotation(getBoneRotation());
        // The armor stand's location is only updated locally; on the client it moves by riding the
        // cloud, which alone gets a teleport packet.
        armorStand.getLocation()
                .zero()
                .add(bone.getPosition());

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment armorEquip = null;

        // The equipment packet stays null unless the item or visibility changed since the last
        // send.
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Sends the equipment at once whatever the dirty flag says, and leaves the flag as it is.
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorEquip);
    }

    @Override
    public void setSmall(boolean flag) {
        // Only the local entity state changes; no packet is sent here.
        armorStand.setSmall(flag);
        cloud.setSmall(flag);
    }

    @Override
    public void setModel(ItemStack item) {
        // The stack is stored by reference, so later setColor, setEnchant and setData calls modify
        // it in place.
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
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        // No metadata packet to send means nothing goes out.
        if (armorMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setColor(Color color) {
        // An equal color returns early, which is why initialize nulls the field first.
        if (color.equals(this.color))
            return;
        this.color = color;

        if (isGhost()) // A ghost model has no item to modify
            return;

        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        // Bukkit's getItemMeta returns a copy, so the dyed meta has to be written back to the
        // item.
        baseItemEnum.color(meta, color);
        item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean flag) {
        if (isEnchant == flag)
            return;
        isEnchant = flag;

        if (isGhost()) // A ghost model has no item to modify
            return;

        // The enchant state is shown by adding or removing Vanishing Curse at level 1.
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

        // A ghost bone gets a real item here, which also marks it initialized, so update starts
        // sending for it.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta meta = item.getItemMeta();
        // Bukkit returns null meta for AIR; then nothing is written and the dirty flag stays
        // unset.
        if (meta == null)
            return;

        meta.setCustomModelData(data);
        item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Uses the world of the modeled entity's base and the item or AIR according to visibility.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    private EulerAngle getBoneRotation() {
        // Prefers the Renderer's client rotation, falling back to the bone's own rotation.
        return rendererBone != null ? rendererBone.getClientAproxRotation() : bone.getRotation();
    }

    private boolean isGhost() {
        // A ghost stops counting as one as soon as its item is no longer AIR.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    /**
     * Reconstruct a ghost model that has been changed
     */
    private void reconstructGhostModel() {
        // Builds a fresh base item and reapplies the stored color and enchant state; setData
        // writes the model data after this returns.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        baseItemEnum.color(meta, color);
        item.setItemMeta(meta);

        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        isInitialized = true;
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
