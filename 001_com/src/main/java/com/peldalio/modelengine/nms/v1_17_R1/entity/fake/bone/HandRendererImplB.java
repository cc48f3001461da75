/*
 * Shows a bone's item to nearby players by spawning a fake area effect cloud with an invisible
 * fake armor stand riding it, and moving both through packets. The constructor builds both
 * entities from the bone, initialize places them, spawn and despawn create or remove them on
 * clients, and update runs repeatedly to resend position, yaw, metadata and pending equipment.
 * Packets go either to one player or to every player the bone's range manager reports as in range.
 * A new item from setModel is kept in a field and marked dirty, and the next update sends it once.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_17_R1.PacketDataFixer;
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

public class HandRendererImplB implements HandRenderer {
    /**
     * Replaced by setBone; each method reads position, yaw and rotation from it when called, not
     * from a stored copy.
     */
    private ModelBone bone;
    /**
     * Null when the bone is not an ItemHolder.
     */
    private ItemHolder itemBone;
    /**
     * Starts as RangeManager.EMPTY and is replaced by the modeled entity's range manager as soon
     * as setBone runs in the constructor.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by setModel and cleared by update once the equipment packet is built, so each item
     * change is sent once.
     */
    private boolean isItemDirty;

    /**
     * Stays false until initialize, and update and setDisplay do nothing while it is false.
     */
    private boolean isInitialized = false;

    public HandRendererImplB(ModelBone bone) {
        // Must run first: itemBone and rangeManager come from the bone, and getDisplay on the next
        // line needs itemBone to be non-null, so the bone has to be an ItemHolder.
        setBone(bone);
        FakeEntity.DisplaySlot display = itemBone.getDisplay();
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(false);
        cloud.setDisplay(display);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // Uses the client approximate rotation when the bone has one, so the pose starts where
        // clients expect it.
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(false);
        armorStand.setDisplay(display);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        // Taken from the bone's own model, so swapping bones also swaps the set of players who get
        // packets.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Both entities start at the same point; after this the armor stand follows the cloud as
        // its passenger.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);

        // The mount packet is sent after both spawn packets below, so clients already know the
        // cloud and the armor stand when it seats one on the other.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // The cloud spawn is sent protocol-dependently with the spawn ride offset; the other
        // packets are identical for every client.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                cloudMeta,
                armorStandSpawn,
                armorStandMeta,
                mount);

        // Equipment is not sent with the spawn packets but queued on the model ticker; the lambda
        // reads the item field when the task runs, so an item set in between is the one sent.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(
                rangeManager.getPlayerInRange(),
                armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(true);

        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(
                player,
                cloudMeta,
                armorStandSpawn,
                armorStandMeta,
                mount);
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entity ids at once.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                new int[]{cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                new int[]{cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // Only the stored location changes; no packet moves the armor stand directly, because it
        // rides the cloud that is teleported below.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        // Stays null unless setModel changed the item since the last update.
        PacketPlayOutEntityEquipment equipment = null;
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        // The cloud teleport gets the update ride offset per protocol; look, metadata and
        // equipment follow in one send.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), look, metadata, equipment);
    }

    @Override
    public void updateModel() {
        // Sends the current item unconditionally and leaves isItemDirty untouched, so a pending
        // change is still sent again on the next update.
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean small) {
        // Only the fake entities' state changes; no packet is sent here.
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        // Nothing is sent here; the item reaches clients on the next update, or on spawn through
        // the queued equipment task.
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        // Skips sending when updateMeta returns null.
        if (metadata == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Before initialize, the display slot set in the constructor is kept and this call is
        // dropped.
        if (!isInitialized)
            return;

        armorStand.setDisplay(slot);
        cloud.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        // Hands the armor stand the base entity's world and the current item.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    /**
     * Prefers the rotation clients approximate and falls back to the bone's own rotation when that
     * is null.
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
