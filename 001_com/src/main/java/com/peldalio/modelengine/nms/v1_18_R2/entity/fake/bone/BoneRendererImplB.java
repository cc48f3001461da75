/*
 * Renders one model bone to nearby players as two client-side entities: an area effect cloud with
 * an invisible armor stand riding it, the bone's item shown in the stand's head slot. initialize()
 * must run before update() does anything; it builds the item and applies the stored custom model
 * data and color. The setters for model, visibility, color, enchant and data change the local item
 * and set isItemDirty, and update() sends an equipment packet only while that flag is set.
 * Spawning sends the cloud, metadata, stand and mount packets at once and queues the equipment
 * packet on the model ticker.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

import java.util.UUID;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class BoneRendererImplB implements BoneRenderer {
    /**
     * AIR stack shown instead of the item while the model is hidden, and held by ghost bones until
     * setData builds a real item.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);
    private ModelBone bone;
    /**
     * The bone seen as a Renderer, or null when it is not one; the ghost checks read it.
     */
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    /**
     * What the head slot shows; isItemDirty marks that clients still hold an older version of it.
     */
    private ItemStack item;
    private boolean isItemDirty;

    /**
     * -1 means no custom model data is applied yet, so initialize falls back to the blueprint's
     * item id for this bone.
     */
    private int data = -1;
    /**
     * Kept even while a ghost holds AIR so reconstructGhostModel can dye the item it builds later.
     */
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    private boolean isInitialized = false;

    public BoneRendererImplB(ModelBone bone) {
        setBone(bone);

        // Both entities are small unless the blueprint flag "large" is true.
        boolean isSmall = !(boolean) bone.getBlueprintBone().check("large");
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(isSmall);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);
        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(isSmall);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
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
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        // A value set before initialize wins over the blueprint id: after setData(5), data is 5
        // and the new item gets custom model data 5.
        int data = (this.data != -1 ? this.data : (int) bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId()));
        // Reset so the equality check in setData does not skip the call and the freshly built item
        // really gets the value.
        this.data = -1;
        setData(data);
        // Nulling the field makes the equals check in setColor fail, so the new item is dyed even
        // when the color is unchanged.
        Color c = this.color;
        this.color = null;
        setColor(c);
        // setData and setColor above set the flag; clearing it keeps update() from sending
        // equipment for the initial build.
        isItemDirty = false;

        isInitialized = true;
    }

    @Override
    public void spawn() {
        var cloudSpawn = cloud.spawn();
        var cloudMeta = cloud.meta();
        var armorStandSpawn = armorStand.spawn(bone.getYaw());
        var armorStandMeta = armorStand.updateMeta(true);
        // Mount packet that makes the armor stand a passenger of the cloud.
        var mount = cloud.addPassengers(armorStand.getEntityId());

        // The cloud spawn goes through the protocol-dependent sender with the spawn ride offset,
        // apart from the other packets.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, mount);
        // Runs later on the ticker, so it reads isModelVisible and item as they are then, after
        // the entities are spawned.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        var cloudSpawn = cloud.spawn();
        var cloudMeta = cloud.meta();
        var armorStandSpawn = armorStand.spawn(bone.getYaw());
        var armorStandMeta = armorStand.updateMeta(true);
        var mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStandSpawn, armorStandMeta, mount);
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the stand.
        var packet = new PacketPlayOutEntityDestroy(new int[] { cloud.getEntityId(),
                armorStand.getEntityId() });
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void despawn(Player player) {
        var packet = new PacketPlayOutEntityDestroy(new int[] { cloud.getEntityId(),
                armorStand.getEntityId() });
        NetworkUtils.send(player, packet);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // The stand's stored location is zeroed and then set to the bone position; only the cloud
        // gets a position packet, the stand gets a yaw packet.
        armorStand.getLocation().zero().add(bone.getPosition());
        var cloudPos = cloud.updatePosition(bone.getPosition());
        var armorStandPos = armorStand.updateYaw(bone.getYaw(), false);
        var armorStandMeta = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment armorStandEquipment = null;
        // Equipment goes out only after a change; otherwise null is passed in its place.
        if (isItemDirty) {
            armorStandEquipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudPos, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandPos, armorStandMeta, armorStandEquipment);
    }

    @Override
    public void updateModel() {
        // Sends unconditionally and leaves isItemDirty as it is, so a pending change is sent again
        // by the next update().
        var armorStandEquipment = armorStand.updateEquipment(isModelVisible ? item : empty);

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandEquipment);
    }

    @Override
    public void setSmall(boolean small) {
        // No packet here; the new size reaches clients with a later metadata update.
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
        var packet = armorStand.updateMeta(false);
        // A null metadata packet is skipped rather than sent.
        if (packet == null) {
            return;
        }
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void setColor(Color color) {
        // Repeating the current color does nothing; right after initialize nulls the field, any
        // color passes.
        if (color.equals(this.color)) {
            return;
        }
        this.color = color;

        // A ghost still holding AIR only records the color; reconstructGhostModel applies it.
        if (isGhost()) {
            return;
        }

        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);

        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant) {
            return;
        }
        this.isEnchant = isEnchant;
        if (isGhost()) {
            return;
        }

        if (isEnchant) {
            // addUnsafeEnchantment adds the level-1 curse without Bukkit's item-type check, giving
            // the item its enchanted look.
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }

        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        if (this.data == data) {
            return;
        }
        this.data = data;

        if (isGhost()) {
            // A ghost holding AIR gets a real item first, so the model data has meta to attach to;
            // isGhost is false afterwards unless that item is AIR.
            reconstructGhostModel();
        }

        ItemMeta itemMeta = item.getItemMeta();
        // AIR has no ItemMeta in Bukkit, so nothing changes and the flag stays untouched.
        if (itemMeta == null) {
            return;
        }

        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);

        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // The real renderer gets the item, or AIR while the model is hidden.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        var clientRot = bone.getClientAproxRotation();
        // Prefers the client-side approximation and falls back to the server rotation when it is
        // null.
        return clientRot != null ? clientRot : bone.getRotation();
    }

    private boolean isGhost() {
        // Ghost state needs both: the renderer flagged as a ghost and the item still AIR.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    /**
     * Rebuilds the item with the stored color and enchant state; setData sets its custom model
     * data afterwards.
     */
    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);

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
