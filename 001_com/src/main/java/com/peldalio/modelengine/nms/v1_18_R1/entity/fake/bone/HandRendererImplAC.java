/*
 * Shows an item held by a model bone to clients through one invisible packet-only armor stand,
 * with the item in the display slot that the ItemHolder bone chooses. isC selects a calibrated
 * position update and the bone's exact rotation instead of the client approximation. Once
 * initialize has marked the renderer ready, each update sends rotation, position and metadata,
 * plus equipment only after setModel has marked the item dirty. spawn and despawn reach all
 * players in range, and the overloads reach a single viewer.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
    private ItemHolder itemBone;
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    private boolean isItemDirty;
    private boolean isInitialized = false;
    /**
     * Fixed at construction; selects updatePositionCalibrated and the exact bone rotation.
     */
    private final boolean isC;

    public HandRendererImplAC(ModelBone bone, boolean isC) {
        // setBone runs first because the display slot set below is read from itemBone, which is
        // null unless the bone is an ItemHolder.
        setBone(bone);
        this.isC = isC;
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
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
        // Only the location is synced; unlike the bone renderer, no item is built here, so item
        // stays whatever setModel last set.
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorSpawn, armorMeta);

        // Equipment follows on a later ticker task and reads item when the task runs.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        NetworkUtils.send(player, armorSpawn, armorMeta);

        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        // Destroys only the armor stand, since this renderer has no cloud or mount.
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
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());

        // Position and yaw travel in one packet, and the calibrated variant is used when isC is
        // set.
        Packet<?> armorPosition = isC ? armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition()) :
                armorStand.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equipment = null;
        // The flag is cleared here, so several setModel calls within one tick produce one
        // equipment packet.
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorPosition, armorMeta, equipment);
    }

    @Override
    public void updateModel() {
        // Sends now and leaves isItemDirty untouched, so a pending update may resend the item.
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
        this.isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Calls before initialize are dropped, so the slot set in the constructor stays.
        if (!isInitialized)
            return;

        armorStand.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        // The real renderer is created in the world of the modeled entity's base with the current
        // item.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // With isC the client approximation is ignored and the bone's rotation is always used.
        if (isC)
            return bone.getRotation();

        // Otherwise the approximation wins when present, with the bone rotation as fallback.
        EulerAngle aproxRotation = bone.getClientAproxRotation();
        if (aproxRotation != null)
            return aproxRotation;

        return bone.getRotation();
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
