/*
 * Draws one model bone for nearby players with two client-only entities: an area effect cloud that
 * is moved by teleport packets, and an invisible armor stand that rides it and wears the bone's
 * item on its head. The constructor builds both entities at the bone position. initialize picks
 * the item, and spawn sends the cloud, the stand, their metadata and the mount link. update then
 * sends the cloud position, stand yaw and metadata, plus the new equipment when a setter has
 * marked the item dirty. Setters only change the item and the dirty flag.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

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

/**
 * Type B version of the standard bone renderer.
 * <p>
 * B type renderer includes an area effect cloud in addition to the usual armor stand,
 * with the armor stand riding the cloud.
 */
public class BoneRendererImplB implements BoneRenderer {

    /**
     * Sent instead of the bone item while the model is hidden, and kept as the item of a ghost
     * bone until setData rebuilds it.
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
     * -1 means no custom model data has been given yet, so initialize takes the id from the
     * blueprint instead.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;
    private boolean isInitialized = false;

    public BoneRendererImplB(ModelBone bone) {
        setBone(bone);

        // Unless the blueprint bone passes check("large"), both the cloud and the stand use the
        // small size.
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
        // Null when the bone is not a Renderer; initialize and isGhost call into it directly, so
        // they need a Renderer bone.
        rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // A ghost bone gets the empty item and skips data and color; those stay in the fields and
        // are applied if setData later rebuilds the item.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // A value passed to setData before initialization wins over the blueprint's item id for
        // this bone.
        int data = this.data != -1 ? this.data : bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        // Resetting data to -1, and color to null below, gets past the unchanged-value checks in
        // setData and setColor, so both really write onto the freshly created item.
        this.data = -1;
        setData(data);

        Color color = this.color;
        this.color = null;
        setColor(color);
        // Cleared because spawn sends the equipment anyway.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        // The stand spawns with the bone's yaw and full metadata (true).
        PacketPlayOutSpawnEntity spawnPacket = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        // The mount packet makes the stand a passenger of the cloud, so later cloud teleports
        // carry the stand along.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // The cloud spawn goes through the protocol-dependent send with a ride offset fix-up, and
        // the other packets follow as ordinary sends.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, spawnPacket, meta, mount);
        // Equipment is queued on the model ticker rather than sent now. The lambda reads item and
        // visibility when it runs, so changes made in the meantime are included.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity spawnPacket = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, spawnPacket, meta, mount);
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Before initialize the item is not chosen yet, so nothing is sent.
        if (!isInitialized) {
            return;
        }
        armorStand.setRotation(getBoneRotation());
        // Only the stand's local location moves; clients see the stand move through the cloud
        // teleport, since the stand rides the cloud.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport cloudUpdate = cloud.updatePosition(bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook rotationPacket = armorStand.updateYaw(bone.getYaw(), false);
        // false asks for non-full metadata, which setGlowing shows can be null.
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);

        // Stays null unless a setter marked the item dirty; the flag is cleared so the change goes
        // out once.
        PacketPlayOutEntityEquipment equipment = null;
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudUpdate, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), rotationPacket, meta, equipment);
    }

    @Override
    public void updateModel() {
        // Sends the equipment at once without clearing isItemDirty, so a pending change is sent
        // again by update.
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
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        // Null means there is no metadata to send, so nothing goes out.
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setColor(Color color) {
        // An unchanged color is ignored. For a ghost the color is still stored so
        // reconstructGhostModel can apply it.
        if (color.equals(this.color)) return;
        this.color = color;
        if (isGhost()) return;

        BaseItemEnum baseItemType = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta itemMeta = item.getItemMeta();
        baseItemType.color(itemMeta, color);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean enchant) {
        if (isEnchant == enchant) return;
        isEnchant = enchant;
        if (isGhost()) return;

        if (enchant) {
            // addUnsafeEnchantment skips Bukkit's check of whether the enchantment fits the item.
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
        // Giving a ghost bone model data turns it into a real item built from the saved color and
        // enchant state. After that, isGhost is false because the item is no longer AIR.
        if (isGhost()) {
            reconstructGhostModel();
        }

        ItemMeta itemMeta = item.getItemMeta();
        // An item without meta, such as AIR set through setModel, keeps the data only in the
        // field.
        if (itemMeta == null) {
            return;
        }
        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Spawns a server-side armor stand in the base entity's world, wearing the visible item or
        // the empty one.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        // The client-approximated rotation is preferred, and the exact rotation is used when there
        // is none.
        EulerAngle clientAproxRotation = bone.getClientAproxRotation();
        return clientAproxRotation != null ? clientAproxRotation : bone.getRotation();
    }

    private boolean isGhost() {
        // A bone counts as a ghost only while its item is still AIR, so once the item is rebuilt
        // the color and enchant setters work on it again.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    /**
     * Builds the base item and reapplies the color and enchant state that setColor and setEnchant
     * stored while the bone had no item; the caller sets the model data.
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
