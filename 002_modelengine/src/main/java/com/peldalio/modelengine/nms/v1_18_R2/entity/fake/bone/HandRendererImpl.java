/*
 * Shows an item held by a model bone, using an invisible armor stand mounted on an area effect
 * cloud, both client-side only. initialize reads the display slot from the bone as an ItemHolder
 * and creates both entities full-size; it must run before spawn, update, setSmall or the other
 * entity calls. setModel only stores the item and marks it dirty, and update moves the cloud,
 * turns the stand and sends the equipment packet only when dirty. Unlike the bone renderer, the
 * cloud here is spawned and moved with the bone's yaw as well as its position.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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
     * The bone cast to ItemHolder, or null when it is not one; initialize reads the display slot
     * from it.
     */
    private ItemHolder itemBone;
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    /**
     * Sent as the stand's equipment as it is, with no hidden or empty substitute.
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
        this.itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // One slot is used for both entities so the cloud and stand agree.
        FakeEntity.DisplaySlot displaySlot = itemBone.getDisplay();

        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(false);
        cloud.setDisplay(displaySlot);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(false);
        armorStand.setDisplay(displaySlot);

        isInitialized = true;
    }

    @Override
    public void spawn() {
        // The mount packet is last so both entities exist on the client when it arrives.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(item);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void spawn(Player player) {
        // Same sequence as spawn(), addressed to one player.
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
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // Only the local location is moved; the cloud teleport carries the stand as its passenger.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);

        // Left null when no setModel call is pending.
        PacketPlayOutEntityEquipment armorEquip = null;
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Unconditional resend of the current item; isItemDirty is left untouched.
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorEquip);
    }

    @Override
    public void setSmall(boolean flag) {
        armorStand.setSmall(flag);
        cloud.setSmall(flag);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean flag) {
        armorStand.setGlowing(flag);
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        // No packet is sent when updateMeta returns null.
        if (armorMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Before initialize the entities do not exist yet, so the slot change is dropped;
        // initialize reads the slot from the bone anyway.
        if (!isInitialized)
            return;

        armorStand.setDisplay(slot);
        cloud.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // Item-holder bones report a client approximate rotation; other bones use their own
        // rotation.
        return itemBone != null ? itemBone.getClientAproxRotation() : bone.getRotation();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
