/*
 * Renders an item-holding bone to clients as a single packet-only invisible armor stand that shows
 * the held item in the display slot the bone names. As with the bone renderer, initialize must run
 * before update does anything. update then sends position, metadata and, when setModel has marked
 * it dirty, the item. The isC flag, fixed at construction, switches position updates to the
 * calibrated form and makes rotation come straight from the bone instead of the client
 * approximation.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

import lombok.Getter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class HandRendererImplAC implements HandRenderer {
    private ModelBone bone;
    /**
     * Null when the bone is not an ItemHolder; the constructor reads its display slot.
     */
    private ItemHolder itemBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    @Getter
    private final FakeArmorStand armorStand;
    private ItemStack item;
    private boolean isItemDirty;

    private boolean isInitialized = false;
    /**
     * True selects calibrated positioning and the bone's raw rotation.
     */
    private final boolean isC;

    public HandRendererImplAC(ModelBone bone, boolean isC) {
        // Must run before the stand is built, since the display slot comes from itemBone.
        setBone(bone);
        this.isC = isC;

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        // Hand stands start full size; setSmall can change this later.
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
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawn, meta);

        // Equipment goes out in a queued ticker task after the spawn and metadata packets, and
        // item is read when the task runs.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        NetworkUtils.send(player, spawn, meta);

        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(item)));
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
        if (!isInitialized) return;

        armorStand.setRotation(getBoneRotation());

        // With isC the calibrated variant is used; both take the bone's yaw and position.
        Packet<?> tp = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equip = null;
        if (isItemDirty) {
            // Sent only when setModel ran since the last send, and then the flag is cleared.
            equip = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), tp, meta, equip);
    }

    @Override
    public void updateModel() {
        // Unconditional resend that does not clear isItemDirty.
        PacketPlayOutEntityEquipment equip = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equip);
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
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);

        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        // No packet from updateMeta means there is nothing to send.
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Ignored until initialize has run, so the slot set in the constructor stays until then.
        if (!isInitialized)
            return;

        armorStand.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // With isC the client approximation is never consulted.
        if (isC)
            return bone.getRotation();

        EulerAngle rot = bone.getClientAproxRotation();
        if (rot != null)
            return rot;
        return bone.getRotation();
    }
}
