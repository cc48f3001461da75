/*
 * Shows one model bone to nearby players using packet-only entities: an area effect cloud carries
 * an invisible armor stand as its passenger, and the stand wears the bone's item in its head slot.
 * The constructor places both entities at the bone position. initialize() must run before update()
 * does anything, because it builds the item from the blueprint's item id, or uses air for ghost
 * bones. The color, enchant, data, model and visibility setters change the item or flag and mark
 * it dirty. Each update() sends position, yaw and metadata, and sends one equipment packet only
 * when the dirty flag is set, then clears it.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

import java.util.UUID;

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
     * Shared air stack sent as the equipment whenever the model is hidden, and held as the item of
     * ghost bones.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private ItemStack item;
    private boolean isItemDirty;
    /**
     * -1 means no custom model data has been stored yet, so initialize() looks the value up in the
     * blueprint instead.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    /**
     * Stays false until initialize() has built the item, and update() sends nothing before then.
     */
    private boolean isInitialized = false;

    public BoneRendererImplB(ModelBone bone) {
        setBone(bone);

        // Bones are small unless their blueprint bone passes the "large" check.
        boolean small = !bone.getBlueprintBone().check("large");

        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(small);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(small);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Null when the bone is not a Renderer; initialize() and isGhost() read it without a null
        // check.
        this.rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // Ghost bones get the air stack and skip the item, data and color setup below; isItemDirty
        // is left as it was.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // A data value already stored in the field takes priority over the blueprint's item id for
        // this bone.
        int data = this.data;
        if (this.data == -1) {
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        }

        // Resets the field so setData's equality check cannot return early; with a stored 12,
        // calling setData(12) without this reset would leave the new item without its custom model
        // data.
        this.data = -1;
        setData(data);
        Color color = this.color;
        // A null field makes color.equals(this.color) false, so setColor writes the color into the
        // freshly created item even when it is the default white.
        this.color = null; // clear it
        setColor(color); // set it

        // Clears the flag set by setData and setColor, because spawn already sends the current
        // item.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity entity = cloud.spawn();
        PacketPlayOutEntityMetadata metadata = cloud.meta();
        PacketPlayOutSpawnEntity armorStandEntity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMetadata = armorStand.updateMeta(true);
        // The stand is mounted on the cloud, so later updates move the cloud and the stand follows
        // as a passenger.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), entity, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata, armorStandEntity, armorStandMetadata, mount);
        // Equipment is queued on the model ticker instead of going out with the spawn packets; the
        // lambda reads item and isModelVisible when it runs, so any change made before then is
        // what gets sent.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity entity = cloud.spawn();
        PacketPlayOutEntityMetadata metadata = cloud.meta();
        PacketPlayOutSpawnEntity armorStandEntity = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMetadata = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, entity, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, metadata, armorStandEntity, armorStandMetadata, mount);
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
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
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // Reuses the stand's location object, resetting it to zero before adding the bone
        // position.
        armorStand.getLocation().zero().add(bone.getPosition());

        // Only the cloud is teleported; the riding stand receives only a yaw look packet.
        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        // Stays null when the item is clean, so no equipment is sent for that tick.
        PacketPlayOutEntityEquipment equipment = null;
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), look, metadata, equipment);
    }

    @Override
    public void updateModel() {
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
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
    public void setGlowing(boolean isGlowing) {
        armorStand.setGlowing(isGlowing);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        // A null metadata packet means there is nothing to send to players.
        if (metadata == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(Color color) {
        // An equal color is a no-op; the color passed in must not be null, because it is
        // dereferenced here.
        if (color.equals(this.color))
            return;

        this.color = color;
        // For a ghost still holding air, only the field is stored; reconstructGhostModel applies
        // the color later.
        if (isGhost())
            return;

        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemEnum.color(itemMeta, color);
        item.setItemMeta(itemMeta);

        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;

        this.isEnchant = isEnchant;
        if (isGhost())
            return;

        if (isEnchant) {
            // Adding or removing the curse is the only way the enchant flag changes the item.
            this.item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            this.item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }
        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        if (this.data == data)
            return;

        this.data = data;
        // Setting data on a ghost that still holds air builds a real item from the stored color
        // and enchant, so the bone becomes visible.
        if (isGhost()) {
            reconstructGhostModel();
        }

        ItemMeta itemMeta = item.getItemMeta();
        // Items without meta keep the data in the field only, and are not marked dirty.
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

    /**
     * Prefers the bone's client-approximate rotation, and falls back to its exact rotation when
     * that is null.
     */
    private EulerAngle getBoneRotation() {
        EulerAngle clientAproxRotation = bone.getClientAproxRotation();
        if (clientAproxRotation != null)
            return clientAproxRotation;

        return bone.getRotation();
    }

    private boolean isGhost() {
        // A bone counts as a ghost only while its item is air, so once reconstructGhostModel has
        // run, the color and enchant setters change the item normally.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    /**
     * Does not write custom model data or set the dirty flag; setData does both right after
     * calling it.
     */
    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        BaseItemEnum baseItemEnum = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemEnum.color(itemMeta, color);
        item.setItemMeta(itemMeta);
        if (isEnchant) {
            this.item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            this.item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
