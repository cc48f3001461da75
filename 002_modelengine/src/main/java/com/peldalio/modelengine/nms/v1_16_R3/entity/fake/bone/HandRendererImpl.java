/*
 * Shows an item-holding bone through the same pair of client-only entities used for model bones:
 * an area effect cloud carrying an invisible armor stand that wears the item. The display slot
 * comes from the bone's ItemHolder, and neither entity starts small. Unlike the model-bone
 * renderer, it has no custom data, color or visibility toggle, and both the cloud's spawn and its
 * position update take the bone's yaw. initialize must run before spawn or despawn, and update()
 * sends equipment only after setModel has changed the item.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import lombok.Getter;

import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class HandRendererImpl implements HandRenderer {

    private ModelBone bone;
    /**
     * Null when the bone is not an ItemHolder; getBoneRotation then uses the bone's own rotation.
     */
    private ItemHolder itemBone;
    private RangeManager rangeManager;

    @Getter private FakeAreaEffectCloud cloud;
    @Getter private FakeArmorStand armorStand;

    /**
     * Null until setModel is called; spawn and updateModel send whatever it currently holds.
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
        this.itemBone = (bone instanceof ItemHolder) ? (ItemHolder) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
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
        // Unlike the model-bone renderer, the cloud is spawned with the bone's yaw as well.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(item);

        // The mount packet is sent after both spawns and seats the stand on the cloud.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta, armorSpawn, armorMeta, armorEquip, mount);
    }

    @Override
    public void spawn(Player player) {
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
        // Resets the stand's location vector in place to the bone position before the packets
        // below read it.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment armorEquip = null;
        // Equipment is sent only after setModel; otherwise null is passed in its slot.
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudPosition, armorYaw, armorPose, armorEquip);
    }

    @Override
    public void updateModel() {
        // Sends at once without clearing isItemDirty, so the next update() may send the equipment
        // again.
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
        // updateMeta(false) can return null, and then nothing is sent.
        if (armorMeta == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorMeta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Ignored before initialize, and afterwards it changes only the local entities without
        // sending a packet.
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
        return itemBone != null ? itemBone.getClientAproxRotation() : bone.getRotation();
    }
}
