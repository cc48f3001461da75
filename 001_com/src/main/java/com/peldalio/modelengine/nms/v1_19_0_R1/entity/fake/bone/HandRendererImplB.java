/*
 * Shows an item at a model bone to nearby players using packets only. An invisible fake armor
 * stand holds the item as equipment and rides a fake area effect cloud, and each update teleports
 * that cloud to the bone. The constructor builds both entities at the bone's position. initialize
 * moves them there again and unlocks update and setDisplay. The spawn, despawn and update methods
 * turn the entities' state into packets for the players the bone's range manager reports. setModel
 * only stores the item and marks it dirty, and the next update sends the equipment packet.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_0_R1.PacketDataFixer;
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

public class HandRendererImplB implements HandRenderer {

    private ModelBone bone;
    /**
     * Set by setBone to the bone when it is an ItemHolder, otherwise null; the constructor reads
     * the display slot from it.
     */
    private ItemHolder itemBone;
    /**
     * Starts as RangeManager.EMPTY and is replaced in setBone, which the constructor calls first,
     * so every send targets the modeled entity's players in range.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by setModel and cleared by update once it has built the equipment packet, so update
     * sends each changed item once.
     */
    private boolean isItemDirty;
    /**
     * False until initialize runs; update and setDisplay return at once while it is false.
     */
    private boolean isInitialized = false;

    public HandRendererImplB(ModelBone bone) {
        setBone(bone);

        // Both fake entities get the same display slot so the stand and the cloud it rides start
        // out matching.
        FakeEntity.DisplaySlot display = itemBone.getDisplay();

        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(false);
        cloud.setDisplay(display);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // Uses the client approximate rotation when the bone has one, else the bone's own
        // rotation.
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(false);
        armorStand.setDisplay(display);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Any bone that is not an ItemHolder leaves itemBone null, and the range manager always
        // follows the new bone's modeled entity.
        this.itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Puts both entities back on the bone's current position, which may have moved since
        // construction.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        // Every packet is built first: both spawns at the bone yaw, full stand metadata through
        // updateMeta(true), and the mount that seats the stand on the cloud.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // The cloud spawn goes through sendProtocolDependant with the spawn ride offset; the rest
        // follow in one send in this order, so the stand exists before the mount packet names it.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(),
                cloudMeta,
                armorStandSpawn,
                armorStandMeta,
                mount
        );

        // Equipment goes out later through the model ticker's task queue; the lambda reads the
        // item field when the task runs, so an item set in between is the one sent.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, armorStandSpawn, armorStandMeta, mount);

        // Same order as the spawn for all players in range, but only for this player, including
        // the queued equipment packet.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud id and the stand id.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized) {
            return;
        }

        // The stand's rotation and stored location are set before its packets are built below.
        armorStand.setRotation(getBoneRotation());

        // zero().add resets the stand's location in place to the bone position; only the cloud
        // gets a teleport, since the stand rides it.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);

        // Stays null unless setModel has run since the last update; it is still passed to send
        // with the other packets.
        PacketPlayOutEntityEquipment equipment = null;
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        // The cloud teleport uses the update ride offset, while spawning uses the spawn offset.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(),
                look,
                metadata,
                equipment
        );
    }

    @Override
    public void updateModel() {
        // Sends the current item right away whether or not it is dirty, and leaves isItemDirty
        // unchanged, so a pending update may send it again.
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(item);

        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean small) {
        // Only the local state of both entities changes; no packet is sent here.
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        // Nothing is sent here; the next update sends the equipment and clears the flag.
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);

        // The metadata goes out only when updateMeta(false) returns a packet; on null nothing is
        // sent.
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null) {
            return;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Before initialize a new slot is ignored, not stored for later.
        if (!isInitialized) {
            return;
        }

        armorStand.setDisplay(slot);
        cloud.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        // Hands the stand the base entity's world and the current item.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    /**
     * Falls back to the bone's rotation only when the client approximate rotation is null.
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
