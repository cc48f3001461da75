/*
 * Shows one model bone by wearing the bone's item in the head slot of an invisible FakeArmorStand.
 * It sends the armor stand's packets to whichever players the model's RangeManager reports in
 * range. The intended order is: construct, then initialize() to build the item, then spawn(), then
 * update() on each tick. update() does nothing before initialize(). Setters only mark the item
 * dirty, and the next update() batches the equipment packet with the teleport and metadata. Ghost
 * bones keep an AIR item until setData() builds a real one.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class BoneRendererImplAC implements BoneRenderer {
    /**
     * Sent in place of the real item whenever the model is hidden.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private ModelBone bone;
    private Renderer rendererBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Marks that the equipment needs resending. update() clears it after sending.
     */
    private boolean isItemDirty;
    /**
     * Holds -1 until a value is set, which tells initialize() to use the blueprint's item id for
     * this bone.
     */
    private int data = -1;
    private Color color = Color.WHITE;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    private boolean isInitialized = false;

    /**
     * Chooses calibrated teleports and the bone's raw rotation, instead of plain teleports and the
     * client-approximated rotation.
     */
    private final boolean isC;

    public BoneRendererImplAC(ModelBone bone, boolean isC) {
        // Must run before the armor stand is built, because it sets up the fields the rest of the
        // class reads from.
        setBone(bone);
        this.isC = isC;

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        // The stand is small unless the blueprint bone has the "large" flag.
        armorStand.setSmall(!bone.getBlueprintBone().check("large"));
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Set to null when the bone is not a Renderer. initialize() and isGhost() read it.
        rendererBone = bone instanceof Renderer ? (Renderer) bone : null;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        // Ghost bones keep AIR but are still marked initialized, so update() moves them and
        // sends the item that setData later builds for them.
        if(rendererBone.isGhost()) {
            item = empty;
            isInitialized = true;
            return;
        }

        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // An earlier setData() value takes priority over the blueprint id. Example: after
        // setData(5), data stays 5 here.
        int data = this.data;
        if(this.data == -1)
            data = bone.getActiveModel().getBlueprint().getItemIds().get(bone.getBoneId());

        // Resetting to -1 stops setData()'s equality check from skipping the value, so it is
        // written onto the newly created item. Nulling the color does the same for setColor().
        this.data = -1;
        setData(data);
        Color color = this.color;
        this.color = null;
        setColor(color);
        // Cleared because spawn() sends the item itself.
        isItemDirty = false;
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawn, meta);
        // The equipment goes out in a queued ticker task after the spawn and metadata packets. The
        // item and visibility are read at the moment the task runs.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        NetworkUtils.send(player, spawn, meta);
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(isModelVisible ? item : empty)));
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if(!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());

        Packet<?> teleport = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        // The metadata and teleport come from the armor stand itself. updateModel stays null
        // unless the item is dirty.
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment updateModel = null;
        if(isItemDirty) {
            updateModel = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), teleport, meta, updateModel);
    }

    /**
     * Sends the equipment no matter the dirty flag, and leaves the flag set, so a later update()
     * may send it again.
     */
    @Override
    public void updateModel() {
        PacketPlayOutEntityEquipment updateModel = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), updateModel);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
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
        // A null result means there is no metadata packet to send.
        if(meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setColor(Color color) {
        if(color.equals(this.color))
            return;

        // The color is stored even for ghosts, so reconstructGhostModel() can apply it later.
        this.color = color;

        if(isGhost())
            return;

        BaseItemEnum type = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        type.color(meta, color);
        item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if(this.isEnchant == isEnchant)
            return;

        // Stored even for ghosts, so reconstructGhostModel() can apply it later.
        this.isEnchant = isEnchant;

        if(isGhost())
            return;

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

        // A ghost still holding AIR has an item built for it here, so it can take the custom model
        // data.
        if(isGhost())
            reconstructGhostModel();

        ItemMeta meta = item.getItemMeta();
        // getItemMeta() can return null, for example for air. In that case the data is stored but
        // the item is not marked dirty.
        if(meta == null)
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
        if(isC)
            return bone.getRotation();

        // This can be null, so the raw rotation serves as the fallback.
        EulerAngle angle = bone.getClientAproxRotation();
        if(angle != null) return angle;
        return bone.getRotation();
    }

    private boolean isGhost() {
        // True only while the item is still AIR. Once rebuilt, the setters change the item
        // directly.
        return rendererBone.isGhost() && item.getType() == Material.AIR;
    }

    /**
     * Builds a fresh base item carrying the stored color and enchant state. It does not mark the
     * item dirty; setData() does that after writing the data.
     */
    private void reconstructGhostModel() {
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();

        BaseItemEnum type = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        type.color(meta, color);
        item.setItemMeta(meta);

        if(isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
