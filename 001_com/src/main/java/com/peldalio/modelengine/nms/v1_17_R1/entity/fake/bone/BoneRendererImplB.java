/*
 * Shows one model bone to nearby players as two client-side fake entities: an area effect cloud
 * and an invisible armor stand that rides it and wears the bone's item in its head slot. The
 * constructor builds both entities at the bone's position, and initialize prepares the item.
 * Spawn, update and despawn then turn their state into packets and send them to the players that
 * the range manager reports in range. The color, enchant and custom model data setters change the
 * item and mark it dirty, and the next update sends the equipment packet.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_17_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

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
     * Shared AIR stack, sent in place of the item while the model is hidden and held by ghost
     * bones until they get a real item.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);
    private ModelBone bone;
    /**
     * Null when the bone is not a Renderer, but initialize and isGhost read it, so this class
     * needs a Renderer bone.
     */
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Set by each item or visibility change and cleared only when update builds an equipment
     * packet; spawn and updateModel send equipment whatever its value.
     */
    private boolean isItemDirty;
    /**
     * -1 means no custom model data has been chosen yet, so initialize falls back to the
     * blueprint's item id for this bone.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    /**
     * Until initialize sets this, update returns at once and sends nothing.
     */
    private boolean isInitialized = false;

    public BoneRendererImplB(ModelBone bone) {
        setBone(bone);

        // Bones whose blueprint passes the "large" check get full-size entities; every other bone
        // gets small ones on both the cloud and the stand.
        boolean isSmall = !bone.getBlueprintBone().check("large");
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(isSmall);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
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

        // Ghost bones get AIR and return early, but are still marked initialized so update() moves
        // them and sends any item they receive later.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // Keep a value stored earlier, or look up the bone's id in the blueprint. The field is
        // then reset to -1 so that setData's equality check cannot skip applying the value.
        int data = this.data;
        if (this.data == -1) data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());

        this.data = -1;
        setData(data);

        // Clearing the field makes color.equals(null) false, so setColor writes the stored color
        // (WHITE unless changed) into the fresh item.
        Color color = this.color;
        this.color = null;
        setColor(color);

        // The equipment goes out with spawn anyway, so update need not send it again.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {

        // Both entities must reach the client before the mount packet that seats the stand on the
        // cloud. The cloud spawn goes through the protocol-dependent path with the spawn ride
        // offset.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, mount);

        // Equipment is sent in a later ticker task. The lambda reads item and isModelVisible when
        // it runs, so changes made in between are what the players receive.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }
    @Override
    public void spawn(Player player) {

        // Same sequence as spawn(), but sent to one player only.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player,
                cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);

        NetworkUtils.send(player, cloudMeta, armorStandSpawn, armorStandMeta, mount);

        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and its passenger stand.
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
        if (!isInitialized) return;
        armorStand.setRotation(getBoneRotation());
        // The stand's location object is changed in place: it is zeroed, then the bone position is
        // added, so the stored location equals the bone position.
        armorStand.getLocation().zero().add(bone.getPosition());

        // Only the cloud is teleported; the stand moves as its passenger and gets just a look
        // packet for its yaw.
        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment equipment = null;
        if (isItemDirty) {
            // A hidden model sends AIR, but item is kept, so making the model visible again shows
            // it without calling setModel.
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        // The teleport goes through the protocol-dependent path with the update ride offset, and
        // the rest is sent normally; equipment is null when the item did not change.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(),
                teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);

        NetworkUtils.send(rangeManager.getPlayerInRange(), look, metadata, equipment);
    }

    @Override
    public void updateModel() {
        // Sends the equipment at once and leaves isItemDirty as it is, so a pending change is also
        // sent on the next update.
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
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        // Sends only when updateMeta returns a packet.
        if (metadata == null) return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(Color color) {
        // A null this.color never matches, which is how initialize forces the first application.
        if (color.equals(this.color)) return;
        this.color = color;
        // A ghost bone only stores the color; reconstructGhostModel applies it if the bone later
        // gets custom model data.
        if (isGhost()) return;

        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant) return;
        this.isEnchant = isEnchant;
        // As with color, a ghost bone only records the flag here.
        if (isGhost()) return;

        if (isEnchant) {
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        } else {
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
        }
        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        if (this.data == data) return;
        this.data = data;
        // Setting data on a ghost bone rebuilds a real base item with the stored color and
        // enchant. From then on isGhost is false and the other setters change the item directly.
        if (isGhost()) reconstructGhostModel();

        // Just in case
        ItemMeta itemMeta = item.getItemMeta();
        if(itemMeta == null)
            return;

        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Hands the current visible item, or AIR when hidden, to the stand's real renderer in the
        // world of the modeled entity's base.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(),
                isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        // Prefers the rotation approximated for the client and falls back to the bone's own
        // rotation when there is none.
        EulerAngle clientAproxRotation = bone.getClientAproxRotation();
        if (clientAproxRotation != null)
            return clientAproxRotation;
        return bone.getRotation();
    }

    private boolean isGhost() {
        // A ghost bone counts as ghost only while its item is still AIR.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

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
