/*
 * Renders an item-holding bone as a single invisible, full-size armor stand that shows the held
 * item in the slot given by the bone's display setting. initialize() must run before update()
 * sends anything. spawn sends spawn and metadata packets and queues the equipment on the model
 * ticker. update() sends position and metadata each call, plus equipment only after setModel has
 * marked the item dirty.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class HandRendererImplAC implements HandRenderer {
    // Serves both the A and C variants; isC selects the calibrated position update
    // and the server-side bone rotation.
    private ModelBone bone;
    /**
     * The bone seen as an ItemHolder, or null otherwise; the constructor reads its display slot
     * from it.
     */
    private ItemHolder itemBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;
    /**
     * Null until setModel is called; spawn, update and updateModel send whatever it holds.
     */
    private ItemStack item;
    private boolean isItemDirty;

    private boolean isInitialized = false;

    private final boolean isC;

    public HandRendererImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        // Set before getBoneRotation runs below, because that method reads isC.
        this.isC = isC;

        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        // Always full size at construction, unlike the bone renderer, which reads the blueprint's
        // size flag.
        armorStand.setSmall(false);
        armorStand.setDisplay(itemBone.getDisplay());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // No item is built here; the shown item comes only from setModel.
        isInitialized = true;
    }

    @Override
    public void spawn() {
        var spawnPacket = armorStand.spawn(bone.getYaw());
        var metaPacket = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawnPacket, metaPacket);
        // Runs later on the ticker, so it sends the item held at that time, after the stand has
        // spawned.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        var spawnPacket = armorStand.spawn(bone.getYaw());
        var metaPacket = armorStand.updateMeta(true);

        NetworkUtils.send(player, spawnPacket, metaPacket);
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        var packet = new PacketPlayOutEntityDestroy(new int[] { armorStand.getEntityId() });
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void despawn(Player player) {
        var packet = new PacketPlayOutEntityDestroy(new int[] { armorStand.getEntityId() });
        NetworkUtils.send(player, packet);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // One packet carries both yaw and position, built by the calibrated or plain method.
        var positionPacket = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        var metaPacket = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipmentPacket = null;
        // Equipment goes out only after setModel; otherwise null is passed in its place.
        if (isItemDirty) {
            equipmentPacket = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), positionPacket, metaPacket, equipmentPacket);
    }

    @Override
    public void updateModel() {
        // Sends unconditionally and leaves isItemDirty as it is, so a pending change is sent again
        // by the next update().
        var equipmentPacket = armorStand.updateEquipment(item);

        NetworkUtils.send(rangeManager.getPlayerInRange(), equipmentPacket);
    }

    @Override
    public void setSmall(boolean small) {
        // No packet here; the new size reaches clients with a later metadata update.
        armorStand.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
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
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Calls before initialize are ignored, so the slot set in the constructor stays; no packet
        // is sent here either way.
        if (!isInitialized) {
            return;
        }
        armorStand.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // C always uses the server rotation; otherwise the client approximation is preferred and
        // the server rotation is the fallback when it is null.
        return isC ? bone.getRotation() : (bone.getClientAproxRotation() != null
                ? bone.getClientAproxRotation()
                : bone.getRotation());
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
