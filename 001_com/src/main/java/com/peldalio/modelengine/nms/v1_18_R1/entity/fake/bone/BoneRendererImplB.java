/*
 * Renders one model bone for clients as two packet-only entities: an invisible armor stand wearing
 * the bone's item on its head, mounted as a passenger on an area effect cloud. update does nothing
 * until initialize has built the item from the blueprint's item id and the stored colour.
 * setModel, setColor, setEnchant, setData and setModelVisible only change local state and set a
 * dirty flag, so the next update sends a single equipment packet. spawn, update and despawn send
 * to the players the range manager reports in range, and the per-player overloads send to one
 * viewer.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
     * Sent in place of the real item while the model is hidden; ghost bones also hold it as their
     * item until setData rebuilds one.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);
    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Set by every item change and cleared by update once the equipment packet is built, so
     * several changes within one tick cost one packet.
     */
    private boolean isItemDirty;
    /**
     * -1 means no custom model data is stored yet, and initialize then reads the id from the
     * blueprint.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;
    private boolean isInitialized = false;

    /**
     * Both fake entities start at the bone's current position and are small unless the blueprint
     * bone passes the "large" check; the armor stand is invisible, so only its head item shows.
     */
    public BoneRendererImplB(ModelBone bone) {
        setBone(bone);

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

        // Ghost bones keep AIR but are still marked initialized, so update() moves them and
        // sends the item that setData later builds for them.
        if (rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        // A data value stored by an earlier setData is kept; only -1 falls back to the blueprint's
        // id for this bone id.
        var data = this.data;
        if (this.data == -1) {
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());
        }
        this.data = -1; // force bypass the check
        // For example, blueprint id 12 with this.data reset to -1 makes setData(12) pass its
        // equality check and write the custom model data onto the new item.
        setData(data);
        var color = this.color;
        this.color = null; // force bypass the check
        // color.equals(null) is false, so setColor applies the colour to the fresh item.
        setColor(color);
        // No separate equipment send is needed here because spawn queues one with the current
        // item.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);

        // The mount packet makes the armor stand ride the cloud, so moving the cloud moves the
        // stand.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // Only the cloud spawn goes through sendProtocolDependant, paired with the spawn ride
        // offset; the other packets go out as built.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorSpawn, armorMeta, mount);

        // Equipment is sent by a later model-ticker task, after the spawn packets; the lambda
        // reads item and isModelVisible when it runs, so changes made in between are included.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // Same packet order as spawn(), sent only to this player.
        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorSpawn, armorMeta, mount);

        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and its passenger.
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

        // The location is reset and refilled in place rather than replaced, so the armor stand
        // keeps the same location object.
        armorStand.getLocation().zero().add(bone.getPosition());

        // Only the cloud gets a teleport; the stand rides it, so the stand gets just its yaw and
        // metadata.
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(bone.getPosition());

        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        // spawn passes true for the first metadata send; each update passes false.
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipment = null;
        // Hidden models send AIR; equipment stays null when nothing changed since the last send.
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudPosition, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorYaw, armorMeta, equipment);
    }

    @Override
    public void updateModel() {
        // Sends equipment right away without touching isItemDirty, so a pending update may send
        // the same item again.
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean small) {
        // Only changes local entity state; nothing is sent here.
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        this.isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean isModelVisible) {
        // The item is kept; visibility only chooses between it and AIR when equipment is built.
        this.isModelVisible = isModelVisible;
        this.isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        // A null metadata packet means there is nothing to send, and then no packet goes out.
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setColor(Color color) {
        // A same-colour call returns early, so no dirty flag is set.
        if (color.equals(this.color))
            return;

        this.color = color;
        // An AIR ghost has no meta to colour; the colour is only stored, and reconstructGhostModel
        // applies it later.
        if (isGhost())
            return;

        BaseItemEnum baseItem = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        baseItem.color(meta, color);
        item.setItemMeta(meta);

        this.isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;

        this.isEnchant = isEnchant;
        if (isGhost())
            return;

        // addUnsafeEnchantment skips Bukkit's checks on which items and levels an enchantment
        // allows.
        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);

        this.isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        if (this.data == data)
            return;

        this.data = data;
        // For an AIR ghost a real item is built first, carrying the stored colour and enchant
        // state, so the model data can be written onto it.
        if (isGhost())
            reconstructGhostModel();

        ItemMeta itemMeta = item.getItemMeta();
        // this.data is already updated before this return, so a later identical call is skipped
        // even when no meta was written.
        if (itemMeta == null)
            return;
        itemMeta.setCustomModelData(data);
        item.setItemMeta(itemMeta);
        this.isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // The real renderer gets AIR while the model is hidden.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        return armorStand.getUuid();
    }

    private EulerAngle getBoneRotation() {
        // Prefers the rotation approximated for the client and falls back to the bone's own
        // rotation when none is set.
        EulerAngle aproxRotation = bone.getClientAproxRotation();
        if (aproxRotation != null)
            return aproxRotation;

        return bone.getRotation();
    }

    private boolean isGhost() {
        // A ghost stops counting as one once its item is no longer AIR, for example after setData
        // rebuilt it.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        BaseItemEnum baseItem = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        baseItem.color(meta, color);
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
