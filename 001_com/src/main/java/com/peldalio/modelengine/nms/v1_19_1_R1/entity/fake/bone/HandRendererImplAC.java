/*
 * Draws an item-holder bone as one invisible, normal-size armor stand that wears the held item in
 * the slot the holder gives. isC picks the mode. With it set, update sends a calibrated position
 * packet and uses the bone's exact rotation; otherwise it sends the plain position packet and
 * prefers the client-approximated rotation. update and setDisplay do nothing until initialize has
 * run. spawn sends the stand and its metadata and queues the item, while setModel only marks the
 * item dirty so that update sends it next.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

/**
 * Type A and C version of the ItemHolder renderer.
 * <p>
 * A and C type renderer both have armor stand as their base renderer.
 * C type sends calibrated position updates and uses the bone's exact rotation.
 */
public class HandRendererImplAC implements HandRenderer {

    private ModelBone bone;
    /**
     * Null when the bone is not an ItemHolder; the constructor reads its display slot, so the bone
     * must be an ItemHolder.
     */
    private ItemHolder itemBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    private boolean isItemDirty;
    private boolean isInitialized = false;
    private final boolean isC;

    public HandRendererImplAC(ModelBone bone, boolean isC) {
        setBone(bone);
        // Assigned before getBoneRotation runs below, since that method reads it.
        this.isC = isC;
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(false);

        // The slot comes from the holder, unlike the bone renderer's fixed head slot.
        armorStand.setDisplay(itemBone.getDisplay());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnPacket = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawnPacket, meta);
        // Equipment goes out in a later ticker task, which reads item when it runs.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnPacket = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(true);

        NetworkUtils.send(player, spawnPacket, meta);
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        // The destroy packet covers only the stand, since this renderer has no cloud.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {armorStand.getEntityId()});
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized) {
            return;
        }
        armorStand.setRotation(getBoneRotation());
        // Typed as Packet<?> so that either update method's packet fits the same variable.
        Packet<?> updatePosition = isC ?
                armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        // false asks for non-full metadata, which setGlowing shows can be null.
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipment = null;
        // Equipment is sent only after setModel marked it dirty, and the flag is cleared so it
        // goes out once.
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), updatePosition, meta, equipment);
    }

    @Override
    public void updateModel() {
        // Sends at once without clearing isItemDirty, so a pending change is sent again by update.
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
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
        // Null means there is no metadata to send.
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot display) {
        // Ignored before initialize, so the slot set in the constructor stays.
        if (!isInitialized) {
            return;
        }
        // No packet is sent here.
        armorStand.setDisplay(display);
    }

    @Override
    public void createRealRenderer() {
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // C mode always uses the exact rotation; A mode prefers the client approximation when one
        // exists.
        if (isC)
            return bone.getRotation();

        EulerAngle clientAproxRotation = bone.getClientAproxRotation();
        return clientAproxRotation != null ? clientAproxRotation : bone.getRotation();
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
