/*
 * Draws one model bone for nearby players as a packet-only armor stand that wears the bone's item
 * on its head and rides a fake area effect cloud. The constructor and setBone capture the bone,
 * its Renderer view and the range manager, and initialize builds the item and must run before
 * update does anything. The spawn methods send both entities and the mount. update teleports the
 * cloud and sends the stand's look, its metadata and, while isItemDirty is set, its equipment. The
 * item setters edit the item and raise isItemDirty instead of sending, so their changes go out on
 * the next update.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.UUID;

import net.minecraft.server.v1_16_R3.Packet;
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

public class BoneRendererImplB implements BoneRenderer {

    /**
     * Sent as equipment in place of the item while the model is hidden, and held as the item of
     * ghost bones until setData rebuilds it.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    /**
     * Null when the bone is not a Renderer; initialize and isGhost call it, so bones given here
     * must implement Renderer.
     */
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    private ItemStack item;

    /**
     * Raised by each item change; update sends an equipment packet only while it is true and then
     * clears it.
     */
    private boolean isItemDirty;
    /**
     * Custom model data; -1 means none chosen yet, in which case initialize falls back to the
     * blueprint's item id for this bone.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    private boolean isInitialized = false;

    public BoneRendererImplB(ModelBone bone) {
        setBone(bone);
        // Both entities are small unless the blueprint bone passes the "large" check.
        boolean small = !bone.getBlueprintBone().check("large");

        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(small);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        // The stand itself is invisible, so only its head item shows.
        armorStand.setInvisible(true);
        armorStand.setSmall(small);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // Ghost bones keep AIR but are still marked initialized, so update() moves them and
        // sends the item that setData later builds for them.
        if(rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }
        // Non-ghost bones get a fresh base item, and the stored data and color are replayed onto
        // it.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // Resetting this.data before setData(data) gets past setData's equality check: with data 5
        // set before initialize, this.data becomes -1 and setData(5) writes 5 into the new item.
        // When nothing was set, the blueprint's item id for this bone id is used.
        int data = this.data;
        if (this.data == -1)
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        this.data = -1;
        setData(data);
        Color color = this.color;
        // Same idea for color: setColor returns early on an equal color, and color.equals(null) is
        // false, so the stored color is written into the new item.
        this.color = null;
        setColor(color);
        // The edits made while building the item are not flagged for update to resend.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudPacketSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudPacketMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandPacketSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandPacketMeta = armorStand.updateMeta(true);
        // The mount packet seats the stand on the cloud by the stand's entity id, so it is sent
        // after both spawn packets.
        PacketPlayOutMount cloudPacketPassenger = cloud.addPassengers(armorStand.getEntityId());

        // The cloud's spawn goes through sendProtocolDependant with the spawn ride-offset
        // constant; the rest follows in the order cloud metadata, stand spawn, stand metadata,
        // mount.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloud, cloudPacketSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPacketMeta,
                armorStandPacketSpawn, armorStandPacketMeta, cloudPacketPassenger);
        // Equipment is queued on the model ticker rather than sent with the spawn packets; the
        // lambda reads item and isModelVisible when it runs.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(),
                armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudPacketSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudPacketMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandPacketSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandPacketMeta = armorStand.updateMeta(true);
        PacketPlayOutMount cloudPacketPassenger = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, cloud, cloudPacketSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudPacketMeta, armorStandPacketSpawn,
                armorStandPacketMeta, cloudPacketPassenger);

        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player,
                armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the stand.
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroyPacket);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, destroyPacket);
    }

    @Override
    public void update() {
        if(!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // The stand's location is reset in place to the bone position, but only the cloud is
        // teleported; the riding stand just gets a look packet for its yaw.
        armorStand.getLocation().zero().add(bone.getPosition());
        PacketPlayOutEntityTeleport cloudPacketTeleport = cloud.updatePosition(bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorStandPacketRotation = armorStand.updateYaw(bone.getYaw(), false);
        // The item packet stays null when nothing changed since the last update.
        PacketPlayOutEntityMetadata armorStandPacketMeta = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment armorStandPacketItem = null;
        if (isItemDirty) {
            armorStandPacketItem = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        // The cloud teleport uses the update ride-offset constant, where spawn uses the spawn one.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloud, cloudPacketTeleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandPacketRotation, armorStandPacketMeta, armorStandPacketItem);
    }

    @Override
    public void updateModel() {
        // Sends the current item at once, whatever isItemDirty says, and leaves the flag as it is.
        PacketPlayOutEntityEquipment armorStandPacketItem = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandPacketItem);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        // Only marks the item dirty; the packet goes out on the next update.
        this.item = item;
        this.isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean isModelVisible) {
        // Hiding leaves item untouched and sends AIR in its place, so showing again restores the
        // same item.
        this.isModelVisible = isModelVisible;
        this.isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        // Unlike the item setters, glowing is pushed at once, whenever updateMeta yields a
        // metadata packet.
        PacketPlayOutEntityMetadata armorStandPacketMeta = armorStand.updateMeta(false);
        if(armorStandPacketMeta == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandPacketMeta);
    }

    @Override
    public void setColor(Color color) {
        // An unchanged color returns early, so no item edit or resend happens.
        if(color.equals(this.color))
            return;

        this.color = color;
        // A ghost bone still holding AIR only records the color; reconstructGhostModel applies it
        // when setData builds the item.
        if(isGhost())
            return;

        BaseItemEnum baseItem = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        baseItem.color(meta, color);
        item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if(this.isEnchant == isEnchant)
            return;

        this.isEnchant = isEnchant;
        if(isGhost())
            return;

        // The enchanted state is shown by adding or removing Curse of Vanishing at level 1;
        // addUnsafeEnchantment skips Bukkit's applicability checks.
        if(isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        if(this.data == data)
            return;

        this.data = data;
        // A ghost bone still on AIR gets a real base item here with the stored color and enchant;
        // isGhost is false from then on, and the model data is written below as for any other
        // bone.
        if(isGhost())
            reconstructGhostModel();

        ItemMeta meta = item.getItemMeta();
        // An item without meta, such as AIR, cannot carry custom model data, so nothing is marked
        // dirty.
        if (meta == null)
            return;
        meta.setCustomModelData(data);
        item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Builds a real entity in the base entity's world, wearing the item or AIR under the same
        // visibility rule as the packets.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(),
                isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    /**
     * The client approximate rotation wins; the bone's own rotation is used only when it is null.
     */
    private EulerAngle getBoneRotation() {
        EulerAngle toOut = bone.getClientAproxRotation();
        if(toOut != null)
            return toOut;
        return bone.getRotation();
    }

    /**
     * True only while a ghost bone still holds AIR, that is, before setData has rebuilt its item.
     */
    private boolean isGhost() {
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    /**
     * Starts from a fresh base item, so earlier meta is dropped and only color and enchant are
     * reapplied; setData then adds the model data.
     */
    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        BaseItemEnum baseItem = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        baseItem.color(meta, color);
        item.setItemMeta(meta);
        if(isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
    }

    public FakeAreaEffectCloud getCloud() { return cloud; }
    public FakeArmorStand getArmorStand() { return armorStand; }
}
