/*
 * Shows an item at a model bone's position to nearby players by faking two client-side entities:
 * an area effect cloud with an invisible armor stand riding it, and the item sent as the armor
 * stand's equipment. The constructor builds both entities at the bone's position. initialize moves
 * them there again and turns on update and setDisplay. spawn, update and despawn turn their state
 * into packets for the players the bone's range manager reports. update teleports only the cloud,
 * and sends the armor stand's look, metadata and, when setModel has changed the item, its
 * equipment.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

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

public class HandRendererImplB implements HandRenderer {

    private ModelBone bone;
    /**
     * Holds the same object as bone when the bone is an ItemHolder, and null otherwise; the
     * constructor reads the display slot through it, so it expects an ItemHolder bone.
     */
    private ItemHolder itemBone;
    /**
     * Starts as RangeManager.EMPTY and is replaced by setBone with the modeled entity's manager;
     * each broadcast asks it for the players in range at the moment of sending.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Set by setModel and cleared by update once the equipment packet is built, so update sends
     * each item change once; updateModel sends without looking at it.
     */
    private boolean isItemDirty;

    /**
     * Stays false until initialize runs; update and setDisplay return at once while it is false.
     */
    private boolean isInitialized = false;

    /**
     * Both entities start at the bone's current position; the cloud is set large, the armor stand
     * invisible and large, and both take the item holder's display slot.
     */
    public HandRendererImplB(ModelBone bone) {
        setBone(bone);
        FakeEntity.DisplaySlot display = itemBone.getDisplay();

        cloud = new FakeAreaEffectCloud(
                bone.getPosition().getX(),
                bone.getPosition().getY(),
                bone.getPosition().getZ());
        cloud.setSmall(false);
        cloud.setDisplay(display);

        armorStand = new FakeArmorStand(
                bone.getPosition().getX(),
                bone.getPosition().getY(),
                bone.getPosition().getZ());
        // The starting rotation comes from getBoneRotation, so the client-approximated rotation
        // wins when the bone has one.
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(false);
        armorStand.setDisplay(display);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        // Rebinding the bone also switches the range manager, and so the players who receive every
        // later packet.
        rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        cloud.setLocation(
                bone.getPosition().getX(),
                bone.getPosition().getY(),
                bone.getPosition().getZ());
        armorStand.setLocation(
                bone.getPosition().getX(),
                bone.getPosition().getY(),
                bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // All packets are built before any is sent; the cloud spawn goes out alone with the spawn
        // ride offset, then the rest in one batch with the mount last, after the armor stand spawn
        // it refers to.
        PacketPlayOutSpawnEntity entity = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMetadata = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.sendProtocolDependant(
                rangeManager.getPlayerInRange(),
                entity,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                metadata,
                armorStandSpawn,
                armorStandMetadata,
                mount);
        // Equipment is sent from a task queued on the model ticker, not in the spawn batch; the
        // lambda reads item and the players in range when the task runs, so a setModel in between
        // changes what is sent.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        // Same sequence as spawn(), aimed at one player, with the equipment also sent from a
        // queued task.
        PacketPlayOutSpawnEntity entity = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metadata = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMetadata = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.sendProtocolDependant(
                player,
                entity,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(
                player,
                metadata,
                armorStandSpawn,
                armorStandMetadata,
                mount);
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(
                player,
                armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and its rider.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                cloud.getEntityId(),
                armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                cloud.getEntityId(),
                armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // Rotation and location change only on the armor stand object; no teleport is sent for it,
        // so on clients it moves as the cloud's passenger.
        armorStand.setRotation(getBoneRotation());
        armorStand.getLocation().zero().add(bone.getPosition());

        // The cloud teleport goes through sendProtocolDependant with the update ride offset; look,
        // metadata and the optional equipment follow in a second send.
        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        // Stays null unless setModel has marked the item dirty since the last update.
        PacketPlayOutEntityEquipment equipment = null;
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(item);
            isItemDirty = false;
        }
        NetworkUtils.sendProtocolDependant(
                rangeManager.getPlayerInRange(),
                teleport,
                PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                look,
                metadata,
                equipment);
    }

    @Override
    public void updateModel() {
        // Sends the current item without reading or clearing isItemDirty, so a later update can
        // send the same item again.
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean small) {
        // No packet is sent from this method.
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        // Only stores the item and marks it dirty; update or updateModel sends it.
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        // updateMeta(false) can return null here, and then nothing is sent.
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null)
            return;
        NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                metadata);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Ignored before initialize, although the constructor sets the slot on both entities
        // directly.
        if (!isInitialized)
            return;
        armorStand.setDisplay(slot);
        cloud.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        // Passes the world of the modeled entity's base and the current item to the armor stand.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    /**
     * Returns the bone's client-approximated rotation when it is not null, and the bone's plain
     * rotation otherwise.
     */
    private EulerAngle getBoneRotation() {
        EulerAngle clientAproxRotation = bone.getClientAproxRotation();
        if (clientAproxRotation != null)
            return clientAproxRotation;
        return bone.getRotation();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
