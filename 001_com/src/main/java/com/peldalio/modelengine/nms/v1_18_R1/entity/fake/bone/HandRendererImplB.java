/*
 * Shows an item at a model bone to nearby players using two client-side entities: an invisible
 * armor stand that wears the item, mounted as a passenger on an area effect cloud. The bone
 * supplies the position, yaw and rotation. The range manager of the bone's modeled entity supplies
 * the players who receive the packets. update and setDisplay do nothing until initialize has run.
 * setModel only stores the item and marks it dirty, so the equipment packet goes out on the next
 * update, or right away through updateModel.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.PacketDataFixer;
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

public class HandRendererImplB implements HandRenderer {

    private ModelBone bone;
    /**
     * Null when the bone is not an ItemHolder; the constructor reads the display slot from it.
     */
    private ItemHolder itemBone;
    /**
     * Starts as EMPTY and is replaced by setBone, which the constructor calls first.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by setModel and cleared by update once the equipment packet for the new item has been
     * built, so each change is sent once.
     */
    private boolean isItemDirty;

    private boolean isInitialized = false;

    /**
     * setBone has to run before anything else here, because the display slot comes from itemBone
     * and the recipients come from the bone's range manager. Both entities start at the bone's
     * current position with the same display slot.
     */
    public HandRendererImplB(ModelBone bone) {
        setBone(bone);

        FakeEntity.DisplaySlot display = itemBone.getDisplay();
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(false);
        cloud.setDisplay(display);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(false);
        armorStand.setDisplay(display);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.itemBone = bone instanceof ItemHolder ? ((ItemHolder) bone) : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Moves both entities to where the bone is now, which can differ from their position at
        // construction. Only after this do update and setDisplay take effect.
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

        // The mount packet makes the armor stand a passenger of the cloud. It is sent last, after
        // both spawn and metadata packets, so the client already knows both entity ids when they
        // are linked.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // Only the cloud spawn goes through the protocol-dependent sender with the spawn ride
        // offset. The remaining packets are sent unchanged in one call.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudSpawn, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, armorStandSpawn, armorStandMeta, mount);

        // The item is sent later through the model ticker's task queue
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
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

        // The lambda reads the item field when the queued task runs, not when it is queued, so a
        // setModel call made in between is the item that gets sent.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        // Both entity ids go in one destroy packet, so the cloud and the stand disappear together.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, packet);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // Uses the client-approximated rotation when the bone has one, else the bone's own
        // rotation. The new rotation reaches players through the metadata packet built below.
        armorStand.setRotation(getBoneRotation());

        // The stand's stored location is overwritten in place with the bone position. Only the
        // cloud gets a teleport, and the stand is carried along as its passenger.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport cloudTeleport = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook armorStandRotate = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata armorStandMeta = armorStand.updateMeta(false);

        // Stays null unless the item changed since the last update. The null is passed to send
        // together with the other packets.
        PacketPlayOutEntityEquipment armorStandItem = null;
        if (isItemDirty) {
            armorStandItem = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloudTeleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), armorStandRotate, armorStandMeta, armorStandItem);
    }

    @Override
    public void updateModel() {
        // Resends the current item whether or not it is dirty, and leaves the dirty flag as it is.
        PacketPlayOutEntityEquipment item = armorStand.updateEquipment(this.item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), item);
    }

    /**
     * Changes only the entities' local state; no packet is sent here.
     */
    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        // A null metadata result means nothing is sent.
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        if (meta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Ignored before initialize; once initialized it updates local state only and sends no
        // packet.
        if (!isInitialized)
            return;

        armorStand.setDisplay(slot);
        cloud.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    /**
     * Prefers the rotation the client is estimated to show and falls back to the bone's rotation
     * when that is null.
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
