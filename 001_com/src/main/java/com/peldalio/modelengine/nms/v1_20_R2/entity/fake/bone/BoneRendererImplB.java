/*
 * Renders one model bone to nearby players as two fake entities that exist only as packets: an
 * invisible armor stand wearing the bone's item on its head, riding an area effect cloud that
 * carries the position. The constructor and initialize place both entities at the bone position
 * and build the item. Spawn, update and despawn then turn the shared fields into packets for the
 * players the range manager reports. The model, visibility, colour, enchant and data setters
 * change the item and set a dirty flag, so the next update sends a single equipment packet. Ghost
 * bones start out holding air and only get a real item once data is set.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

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
     * Sent in place of the item while the model is hidden, and held by ghost bones until setData
     * rebuilds them.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    // Base
    private ModelBone bone;
    /**
     * Null when the bone is not a Renderer, yet initialize and isGhost call it without a check.
     */
    private Renderer rendererBone;
    /**
     * Starts as the EMPTY manager and is replaced in setBone, which the constructor calls first.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    // Item Properties
    private ItemStack item;
    /**
     * Each item change sets this and update clears it after building the equipment packet, so
     * several changes between ticks cost one packet.
     */
    private boolean isItemDirty;
    /**
     * -1 means no custom model data has been chosen yet, so initialize reads the blueprint's id
     * for this bone instead.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    /**
     * Guards update so that no packets are sent before initialize has built the item and placed
     * the entities.
     */
    private boolean isInitialized = false;

    public BoneRendererImplB(ModelBone bone) {
        setBone(bone);

        // Bones whose blueprint passes the "large" check get full-size entities and all others are
        // small, and both the cloud and the stand get the same size.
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
        // Pattern match keeps the Renderer view of the same bone, used only for the ghost checks.
        rendererBone = bone instanceof Renderer r ? r : null;
        // Fetched again on each setBone, so packets go to the players in range of the bone's
        // current modeled entity.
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

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        // A value set before initialize is kept, for example an earlier setData(5) leaves 5,
        // otherwise the blueprint id is used; the field is then reset to -1 so setData's equality
        // check does not skip writing the value into the new item.
        int data = this.data;
        if (this.data == -1) {
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        }
        this.data = -1;
        setData(data);

        // Clearing the field makes setColor's equals check fail, so the stored colour, WHITE by
        // default, is written into the new item's meta.
        Color color = this.color;
        this.color = null;
        setColor(color);

        // The changes above need no separate packet, because spawn sends the item with its queued
        // equipment packet.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // The cloud is the vehicle; the stand spawns with the bone's yaw and full metadata, and
        // the mount packet seats it on the cloud.
        PacketPlayOutSpawnEntity spawnVehicle = cloud.spawn();
        PacketPlayOutEntityMetadata meta = cloud.meta();
        PacketPlayOutSpawnEntity spawnProjectile = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta2 = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // Only the cloud's spawn packet goes through the protocol-dependant path with the spawn
        // ride offset; the rest are sent together in order.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnVehicle, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), meta, spawnProjectile, meta2, mount);

        // Equipment is queued on the model ticker instead of joining the spawn batch, and the
        // lambda reads item and isModelVisible when it runs, so changes made in between are
        // included.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnVehicle = cloud.spawn();
        PacketPlayOutEntityMetadata meta = cloud.meta();
        PacketPlayOutSpawnEntity spawnProjectile = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta2 = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, spawnVehicle, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, meta, spawnProjectile, meta2, mount);

        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                cloud.getEntityId(),
                armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                cloud.getEntityId(),
                armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // The stand's location is reset in place to the bone position; only the cloud gets a
        // teleport packet, while the stand riding it gets just yaw and metadata.
        armorStand.setRotation(getBoneRotation());
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport positionUpdate = cloud.updatePosition(bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook yawUpdate = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment equip = null;

        if (isItemDirty) {
            equip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), positionUpdate, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), yawUpdate, meta, equip);
    }

    @Override
    public void updateModel() {
        // Sends the current item without checking or clearing isItemDirty, so a pending change may
        // be sent again on the next update.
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
        // The item itself is kept, so turning visibility back on shows it again without a rebuild.
        this.isModelVisible = isModelVisible;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        // A null result from updateMeta means no metadata packet is sent.
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setColor(Color color) {
        // The argument must not be null, since equals is called on it; the same colour returns
        // early and leaves the item untouched.
        if (color.equals(this.color))
            return;

        this.color = color;

        // A ghost bone with no item only stores the colour, which reconstructGhostModel applies
        // later.
        if (isGhost())
            return;

        BaseItemEnum generator = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        generator.color(meta, color);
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

        if (isEnchant) {
            // The curse gives the item the enchanted glint; the unsafe call adds it whatever the
            // item type.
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

        // The first data on a ghost bone builds a real item from the stored colour and enchant;
        // after that isGhost is false and later setters edit the item directly.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta meta = item.getItemMeta();
        // An item without meta keeps the new data value in the field but is left unchanged and not
        // marked dirty.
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

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        // Prefers the bone's client approximation and falls back to its plain rotation when that
        // is null.
        EulerAngle clientAproxRotation = bone.getClientAproxRotation();
        if (clientAproxRotation != null)
            return clientAproxRotation;

        return bone.getRotation();
    }

    private boolean isGhost() {
        // True only while a ghost bone still holds air; once reconstructGhostModel has replaced
        // the item it returns false.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        BaseItemEnum generator = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        generator.color(meta, color);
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
