/*
 * Shows an item held by a bone through packets: an invisible fake armor stand rides a fake area
 * effect cloud at the bone's position and wears the item in the display slot chosen by the
 * ItemHolder bone. The item is whatever setModel supplied, sent unchanged with no coloring, model
 * data or visibility toggle. initialize builds both entities at full size, spawn and despawn send
 * create and destroy packets, and update moves the cloud with the bone's yaw and resends equipment
 * only after setModel. initialize must run before spawn, update or setDisplay.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class HandRendererImpl implements HandRenderer {
    private ModelBone bone;
    /**
     * The bone itself when it implements ItemHolder, else null; initialize reads the display slot
     * from it.
     */
    private ItemHolder itemBone;
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    /**
     * Null until setModel is called; passed unchanged into every equipment packet.
     */
    private ItemStack item;
    private boolean isItemDirty;
    private boolean isInitialized = false;

    public HandRendererImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // One slot is read and used for both fake entities so they agree.
        FakeEntity.DisplaySlot displaySlot = itemBone.getDisplay();

        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(false);
        cloud.setDisplay(displaySlot);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(false);
        armorStand.setDisplay(displaySlot);

        // Set unconditionally here, so update runs right after initialize.
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // The cloud spawns with the bone's yaw, which the bone renderer's cloud does not get.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(item);
        // The mount is built last so it refers to both entities already spawned in this batch.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void spawn(Player player) {
        // Same packet set as spawn(), sent to this one player only.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(item);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(player, cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(new int[] { cloud.getEntityId(), armorStand.getEntityId() });
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(new int[] { cloud.getEntityId(), armorStand.getEntityId() });
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // Should be set the rotation and offset position BEFORE
        // sending updates to the client
        armorStand.setRotation(getBoneRotation());
        // The armor stand's location is kept locally; on the client it follows the cloud it rides.
        armorStand.getLocation()
                .zero()
                .add(bone.getPosition());

        // The cloud teleport carries the bone's yaw as well as its position.
        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment armorEquip = null;

        // Equipment is resent only after setModel raised the flag.
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Sends the current item at once without touching the dirty flag.
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorEquip);
    }

    @Override
    public void setSmall(boolean flag) {
        // Only the local entity state changes; no packet is sent here.
        armorStand.setSmall(flag);
        cloud.setSmall(flag);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        // The new item reaches players on the next update, or immediately through updateModel.
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean flag) {
        armorStand.setGlowing(flag);
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        // No metadata packet to send means nothing goes out.
        if (armorMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Before initialize the entities do not exist, so the call is dropped and the slot is not
        // stored; initialize still uses the ItemHolder's slot.
        if (!isInitialized)
            return;

        // Only the local entities change here; no packet is sent.
        armorStand.setDisplay(slot);
        cloud.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        // Uses the world of the modeled entity's base and the held item as it stands.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // Prefers the ItemHolder's client rotation, falling back to the bone's own rotation.
        return itemBone != null ? itemBone.getClientAproxRotation() : bone.getRotation();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
