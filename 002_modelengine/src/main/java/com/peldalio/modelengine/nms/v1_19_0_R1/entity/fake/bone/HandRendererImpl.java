/*
 * Shows a bone that holds an item to nearby players as an invisible armor stand riding an area
 * effect cloud. Both entities use the display slot that the ItemHolder bone chooses. initialize
 * builds both entities at normal size and must run first. spawn and despawn send the spawn, mount
 * and destroy packets. update moves and re-poses the pair each tick, and sends equipment only
 * after setModel has changed the item. Unlike the head renderer, there is no visibility toggle:
 * the stored item is always sent as it is.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
     * The same bone cast to ItemHolder, or null when it is not one. initialize reads the display
     * slot from it, and getBoneRotation checks it for null.
     */
    private ItemHolder itemBone;
    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by setModel and cleared by update once the new equipment has been sent.
     */
    private boolean isItemDirty;

    private boolean isInitialized = false;

    public HandRendererImpl(ModelBone bone) {
        setBone(bone);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.itemBone = bone instanceof ItemHolder itemHolder ? itemHolder : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // The bone chooses which equipment slot both entities use to show the item.
        final FakeEntity.DisplaySlot displaySlot = itemBone.getDisplay();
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
        // Here the cloud spawns with the bone's yaw as well as the stand. The mount packet comes
        // last, after both entities exist on the client.
        final PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        final PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        final PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        final PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        final PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(item);
        final PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void spawn(Player player) {
        final PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        final PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        final PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        final PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        final PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(item);
        final PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.send(player, cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void despawn() {
        final PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), remove);
    }

    @Override
    public void despawn(Player player) {
        final PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, remove);
    }

    @Override
    public void update() {
        // Returns early until initialize has created the entities.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // Only the stand's server-side location is changed; the client sees it move through the
        // cloud teleport it rides on.
        armorStand.getLocation().zero().add(bone.getPosition());

        // The cloud teleport carries the bone's yaw together with its position.
        final PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        final PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        final PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);
        // Stays null unless setModel changed the item since the last update.
        PacketPlayOutEntityEquipment armorEquip = null;
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Always sends the current item and does not clear isItemDirty.
        final PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(item);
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
        final PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        // A null metadata packet means there is nothing to send.
        if (armorMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Before initialize there are no entities to change, so the slot is ignored.
        // itemBone.getDisplay is read again at initialize.
        if (!isInitialized)
            return;

        // Only the entity state changes here; no packet is sent by this method.
        armorStand.setDisplay(slot);
        cloud.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // Uses the ItemHolder's client approximate rotation when it has one, or else the bone's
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
