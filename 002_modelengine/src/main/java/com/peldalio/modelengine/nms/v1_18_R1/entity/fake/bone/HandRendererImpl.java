/*
 * Drives an item held by a model bone on the client, such as a hand item, with an invisible armor
 * stand riding an area effect cloud, both known only through packets. The display slot comes from
 * the bone's ItemHolder, and both entities are always normal size at creation. initialize() must
 * run first to create them. Spawning and despawning go to the players in range or to one player.
 * update() moves the pair each call and resends equipment only after setModel. Unlike bone
 * rendering, the cloud also carries the bone's yaw in its spawn and teleport packets.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
     * Null when the bone is not an ItemHolder, in which case getBoneRotation uses the bone's own
     * rotation.
     */
    private ItemHolder itemBone;

    private RangeManager rangeManager;

    private FakeAreaEffectCloud cloud;
    private FakeArmorStand armorStand;

    /**
     * Holds whatever setModel last set; until then the stand is equipped with the field's current
     * value.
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
        // The same slot is given to both entities so the item shows in the slot chosen by the
        // bone.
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
        // Spawn order matters: both entities and their metadata go out before the mount packet
        // links the stand to the cloud by id.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(item);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudSpawn, cloudMeta,
                armorSpawn, armorMeta,
                armorEquip,
                mount);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(true);
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(item);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.send(player, cloudSpawn, cloudMeta,
                armorSpawn, armorMeta,
                armorEquip,
                mount);
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities at once.
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                remove);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy remove = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());

        NetworkUtils.send(player,
                remove);
    }

    @Override
    public void update() {
        // Before initialize the entities do not exist, so the call does nothing.
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // The stand rides the cloud, so its location is reset in place without a packet and only
        // the cloud is teleported, with yaw and position.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport cloudPosition = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorYaw = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata armorPose = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment armorEquip = null;
        // The item is resent only once after each setModel; the flag is cleared so later ticks
        // skip it.
        if (isItemDirty) {
            armorEquip = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudPosition,
                armorYaw,
                armorPose,
                armorEquip);
    }

    @Override
    public void updateModel() {
        // Sends the current item unconditionally and does not touch isItemDirty.
        PacketPlayOutEntityEquipment armorEquip = armorStand.updateEquipment(item);

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                armorEquip);
    }

    @Override
    public void setSmall(boolean flag) {
        armorStand.setSmall(flag);
        cloud.setSmall(flag);
    }

    @Override
    public void setModel(ItemStack item) {
        // Only stores the item; update() sends it on its next call.
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean flag) {
        armorStand.setGlowing(flag);

        // A null result means no metadata to send.
        PacketPlayOutEntityMetadata armorMeta = armorStand.updateMeta(false);
        if (armorMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(),
                armorMeta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Ignored before initialize since the entities do not exist yet; when initialized it only
        // changes the entities' local slot and sends no packet.
        if (!isInitialized)
            return;

        armorStand.setDisplay(slot);
        cloud.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        // Builds the stand in the base entity's world holding the current item.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        return itemBone != null ? itemBone.getClientAproxRotation() : bone.getRotation();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
