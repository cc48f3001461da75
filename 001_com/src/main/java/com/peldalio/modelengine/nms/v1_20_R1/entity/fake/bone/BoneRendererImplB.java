/*
 * Renders one model bone to players as two client-side fake entities: an area effect cloud with an
 * invisible armor stand mounted on it, the stand wearing the bone's item in its head slot. The
 * constructor and setBone capture the bone, its Renderer view and the range manager. initialize
 * builds the item from the blueprint's item id and the stored color, and update does nothing until
 * it has run. spawn sends spawn, metadata and mount packets at once and queues the equipment
 * packet on the model ticker. update then teleports the cloud, turns the stand and resends
 * equipment only when a setter has marked the item dirty.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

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
     * AIR stack shown in place of the item while the model is hidden, and the item ghost bones
     * start with.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    /**
     * Null when the bone does not implement Renderer; initialize and isGhost dereference it, so
     * this renderer needs a Renderer bone.
     */
    private Renderer rendererBone;

    /**
     * Replaced in setBone with the modeled entity's range manager, which decides which players
     * receive every packet.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by each setter that changes the item or its visibility; update sends one equipment
     * packet and clears it.
     */
    private boolean isItemDirty;

    /**
     * -1 means no custom model data chosen yet, so initialize falls back to the blueprint's id for
     * this bone.
     */
    private int data = -1;
    /**
     * Kept even for ghost bones so reconstructGhostModel can apply it when a real item is built.
     */
    private Color color = Color.WHITE;
    private boolean isEnchant;

    private boolean isModelVisible = true;

    private boolean isInitialized = false;

    public BoneRendererImplB(ModelBone bone) {
        setBone(bone);
        // Bones flagged "large" in the blueprint get full-size entities; all others are small.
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
        // Pattern match keeps the Renderer view, or null if the bone is not one.
        this.rendererBone = bone instanceof Renderer renderer ? renderer : null;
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

        // Example: if setData(5) ran before initialize, 5 is reapplied to the new item; otherwise
        // the blueprint id is used.
        int data = this.data;
        if (this.data == -1)
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());

        // Reset to -1 so setData's equality check cannot skip the call and the id really reaches
        // the new item's meta.
        this.data = -1;
        setData(data);

        // Clear the stored color so setColor applies it to the new item
        Color color = this.color;
        this.color = null;
        setColor(color);
        // spawn sends the item through its queued equipment packet, so the changes made above are
        // not flagged again for update.
        isItemDirty = false;

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnC = cloud.spawn();
        PacketPlayOutEntityMetadata c = cloud.meta();

        PacketPlayOutSpawnEntity spawnA = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata a = armorStand.updateMeta(true);

        // Mount packet makes the stand a passenger of the cloud, so moving the cloud carries the
        // stand with it.
        PacketPlayOutMount bind = cloud.addPassengers(armorStand.getEntityId());

        // The cloud spawn goes first because the mount packet refers to it; it is sent through the
        // protocol-dependent path with the cloud ride offset.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnC, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), c, spawnA, a, bind);
        // Equipment is deferred to a ticker task; the lambda reads item and isModelVisible when it
        // runs, not when it is queued.
        ModelEngineAPI.getModelTicker().queueTask(() -> {
            NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty));
        });
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnC = cloud.spawn();
        PacketPlayOutEntityMetadata c = cloud.meta();

        PacketPlayOutSpawnEntity spawnA = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata a = armorStand.updateMeta(true);

        PacketPlayOutMount bind = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, spawnC, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, c, spawnA, a, bind);
        ModelEngineAPI.getModelTicker().queueTask(() -> {
            NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty));
        });
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and its passenger stand.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {
                cloud.getEntityId(),
                armorStand.getEntityId()
        });
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {
                cloud.getEntityId(),
                armorStand.getEntityId()
        });
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        // Before initialize the item is not built yet, so nothing is sent.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // The stand's location is reset in place to the bone position without a packet; clients
        // see it move through the cloud teleport it rides on.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport tpC = cloud.updatePosition(bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook yawA = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata a = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equip = null;
        if (isItemDirty) {
            equip = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        // The cloud teleport uses the protocol-dependent path with the update offset, while the
        // stand only needs yaw and metadata.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), tpC, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), yawA, a, equip);
    }

    @Override
    public void updateModel() {
        // Sends the current item unconditionally and leaves the dirty flag as it is.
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
        this.isModelVisible = isModelVisible;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata packet = armorStand.updateMeta(false);
        // A null packet means there is no metadata to send.
        if (packet == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void setColor(Color color) {
        // Same color is a no-op; initialize nulls the stored color first so this check cannot skip
        // it.
        if (color.equals(this.color))
            return;

        this.color = color;

        // Ghost bones only remember the color; reconstructGhostModel applies it once a real item
        // exists.
        if (isGhost())
            return;

        BaseItemEnum type = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        type.color(meta, color);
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

        // The enchant state is carried by adding or removing Curse of Vanishing at level 1.
        if (isEnchant)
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

        // A ghost's AIR item is replaced with a base item carrying the stored color and enchant,
        // then the custom model data below is applied to it.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta meta = item.getItemMeta();
        // Without meta there is nothing to set, and the item is not marked dirty.
        if (meta == null)
            return;

        meta.setCustomModelData(data);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Builds the stand's real renderer in the base entity's world, wearing AIR while the model
        // is hidden.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        // Prefers the client-approximated rotation and falls back to the bone's own rotation when
        // it is null.
        EulerAngle rot = bone.getClientAproxRotation();
        if (rot != null)
            return rot;
        else
            return bone.getRotation();
    }

    private boolean isGhost() {
        // A ghost bone counts as ghost only while its item is still AIR; once rebuilt it is
        // handled like any other bone.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        BaseItemEnum type = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        type.color(meta, color);
        item.setItemMeta(meta);

        // The else branch also runs on the fresh item, so the stored enchant flag always decides
        // the final state.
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
