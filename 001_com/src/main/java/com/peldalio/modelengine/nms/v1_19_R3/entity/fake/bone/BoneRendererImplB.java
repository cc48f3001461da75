/*
 * Renders one model bone to nearby players as two packet-only entities: a fake area effect cloud,
 * with a fake invisible armor stand riding it that wears the bone's item in its head slot. The
 * constructor builds both entities. initialize builds the item from the bone's data and color, and
 * update sends nothing until it has run. Spawning sends the cloud, the stand, their metadata and
 * the mount, then queues the equipment on the model ticker. The model, visibility, color, enchant
 * and data setters edit the cached item and set isItemDirty; the next update sends the equipment
 * once and clears the flag.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

import java.util.UUID;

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
     * Shared AIR stack. It is sent in place of the item whenever the model is hidden, and it stays
     * the item of a ghost bone until setData rebuilds it.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    /**
     * Starts as RangeManager.EMPTY until setBone replaces it with the modeled entity's range
     * manager, which chooses the players every broadcast packet goes to.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Set by every change to the item or its visibility; update sends one equipment packet and
     * then clears it.
     */
    private boolean isItemDirty;

    /**
     * -1 means no custom model data has been chosen yet, so initialize falls back to the
     * blueprint's item id for this bone.
     */
    private int data = -1;
    /**
     * Stored even for ghost bones, so that reconstructGhostModel can apply it later.
     */
    private Color color = Color.WHITE;
    private boolean isEnchant;

    private boolean isModelVisible = true;
    private boolean isInitialized = false;

    public BoneRendererImplB(ModelBone bone) {
        this.setBone(bone);

        // Bones whose blueprint lacks the large flag use small entities for both the cloud and the
        // stand.
        boolean isSmall = !bone.getBlueprintBone().check("large");
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.cloud.setSmall(isSmall);
        this.cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setRotation(this.getBoneRotation());
        this.armorStand.setInvisible(true);
        this.armorStand.setSmall(isSmall);
        this.armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Bones that are not a Renderer leave rendererBone null.
        this.rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Moves both entities to the bone's current position, which may have changed since
        // construction.
        this.cloud.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(), this.bone.getPosition().getZ());
        this.armorStand.setLocation(this.bone.getPosition().getX(), this.bone.getPosition().getY(), this.bone.getPosition().getZ());

        // Ghost bones keep AIR but are still marked initialized, so update() moves them and
        // sends the item that setData later builds for them.
        if (this.rendererBone.isGhost()) {
            this.item = empty;
            this.isInitialized = true;
            return;
        }

        this.item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        // Example: if setData(5) was called before initialize, 5 is kept here; with no earlier
        // call, data is -1 and the blueprint's id for this bone is used instead.
        int data = this.data;
        if (this.data == -1) {
            data = this.bone.getActiveModel().getBlueprint().getItemIds().get(this.bone.getBoneId());
        }
        this.data = -1; // Cleared so setData applies the data to the newly created item
        this.setData(data);

        // setColor ignores a color equal to the stored one, so the stored value is nulled first;
        // equals against null is false, and the color gets written onto the fresh item.
        Color color = this.color;
        this.color = null; // We're setting dirty color
        this.setColor(color);

        // Spawn sends the item anyway, so the dirty marks left by the setters are dropped here to
        // avoid a repeat equipment packet on the first update.
        this.isItemDirty = false;

        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        // Both spawn variants build the same packets and differ only in whether they go to every
        // player in range or to one player.
        PacketPlayOutSpawnEntity entity = this.cloud.spawn();
        PacketPlayOutEntityMetadata metadata = this.cloud.meta();

        PacketPlayOutSpawnEntity armorStandSpawn = this.armorStand.spawn(this.bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = this.armorStand.updateMeta(true);

        PacketPlayOutMount mount = this.cloud.addPassengers(this.armorStand.getEntityId());

        // The cloud's spawn packet goes through the protocol-dependent path with the spawn ride
        // offset; the rest goes plainly, ending with the mount that seats the stand on the cloud.
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), entity, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), metadata, armorStandSpawn, armorStandMeta, mount);

        // The equipment is sent in a queued task, after the entities are spawned
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(this.rangeManager.getPlayerInRange(),
                this.armorStand.updateEquipment(this.isModelVisible ? this.item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity entity = this.cloud.spawn();
        PacketPlayOutEntityMetadata metadata = this.cloud.meta();

        PacketPlayOutSpawnEntity armorStandSpawn = this.armorStand.spawn(this.bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = this.armorStand.updateMeta(true);

        PacketPlayOutMount mount = this.cloud.addPassengers(this.armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, entity, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, metadata, armorStandSpawn, armorStandMeta, mount);

        // The equipment is sent in a queued task, after the entities are spawned
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player,
                this.armorStand.updateEquipment(this.isModelVisible ? this.item : empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the stand.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(this.cloud.getEntityId(), this.armorStand.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(this.cloud.getEntityId(), this.armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Nothing is sent before initialize has built the item.
        if (!this.isInitialized)
            return;

        this.armorStand.setRotation(this.getBoneRotation());
        // Overwrites the stand's stored location with the bone position.
        this.armorStand.getLocation().zero().add(this.bone.getPosition());

        // Only the cloud is teleported, because the stand rides it; the stand receives just yaw,
        // metadata and, when dirty, equipment.
        PacketPlayOutEntityTeleport teleport = this.cloud.updatePosition(this.bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = this.armorStand.updateYaw(this.bone.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = this.armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment equipment = null;
        // equipment stays null unless a setter has changed the item or its visibility since the
        // last send.
        if (this.isItemDirty) {
            equipment = this.armorStand.updateEquipment(this.isModelVisible ? this.item : empty);
            this.isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);

        NetworkUtils.send(this.rangeManager.getPlayerInRange(), look, metadata, equipment);
    }

    @Override
    public void updateModel() {
        // Sends the current item at once, whatever the dirty flag says, and leaves the flag
        // unchanged, so the next update may send it again.
        PacketPlayOutEntityEquipment equipment = this.armorStand.updateEquipment(this.isModelVisible ? this.item : empty);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean isSmall) {
        this.armorStand.setSmall(isSmall);
        this.cloud.setSmall(isSmall);
    }

    @Override
    public void setModel(ItemStack item) {
        // Only recorded here; the equipment packet goes out on the next update.
        this.item = item;
        this.isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean isModelVisible) {
        this.isModelVisible = isModelVisible;
        this.isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean isGlowing) {
        this.armorStand.setGlowing(isGlowing);
        // A null result means there is no metadata to send.
        PacketPlayOutEntityMetadata metadata = this.armorStand.updateMeta(false);
        if (metadata == null)
            return;

        NetworkUtils.send(this.rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setColor(Color color) {
        // A color equal to the stored one does nothing, so repeated calls don't resend equipment.
        if (color.equals(this.color))
            return;

        this.color = color;

        // For a ghost bone still holding AIR, only the color is stored; reconstructGhostModel
        // applies it when setData builds the item.
        if (this.isGhost())
            return;

        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = this.item.getItemMeta();
        baseItemType.color(itemMeta, color);
        this.item.setItemMeta(itemMeta);
        this.isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;

        this.isEnchant = isEnchant;

        if (this.isGhost())
            return;

        // addUnsafeEnchantment adds the enchantment at level 1 without Bukkit's item and level
        // checks; the else branch removes it again.
        if (isEnchant)
            this.item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            this.item.removeEnchantment(Enchantment.VANISHING_CURSE);
        this.isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        if (this.data == data)
            return;

        this.data = data;

        // A ghost bone still on AIR gets a fresh base item here, carrying the stored color and
        // enchant, before the data is written; while that item is not AIR, later color and enchant
        // changes go to it directly.
        if (this.isGhost())
            this.reconstructGhostModel();
        ItemMeta itemMeta = this.item.getItemMeta();
        // An item without meta stops here, and the item is not marked dirty.
        if (itemMeta == null)
            return;

        itemMeta.setCustomModelData(data);
        this.item.setItemMeta(itemMeta);

        this.isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Passes the world, and the item players currently see (AIR when hidden), to the stand's
        // real renderer.
        this.armorStand.createRealRenderer(this.bone.getActiveModel().getModeledEntity().getBase().getWorld(), this.isModelVisible ? this.item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return this.armorStand.getUuid();
    }


    /**
     * Prefers the bone's client approximate rotation and falls back to its real rotation when that
     * is null.
     */
    private EulerAngle getBoneRotation() {
        EulerAngle clientAproxRotation = this.bone.getClientAproxRotation();
        if (clientAproxRotation != null)
            return clientAproxRotation;
        return this.bone.getRotation();
    }

    private boolean isGhost() {
        // A ghost bone counts as one only while its item is still AIR.
        return this.rendererBone.isGhost() && this.item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        // Builds the item from scratch, so no earlier custom model data is on it; setData writes
        // the data right after this returns.
        this.item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = this.item.getItemMeta();
        baseItemType.color(itemMeta, this.color);
        this.item.setItemMeta(itemMeta);
        if (this.isEnchant)
            this.item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            this.item.removeEnchantment(Enchantment.VANISHING_CURSE);
    }
}
