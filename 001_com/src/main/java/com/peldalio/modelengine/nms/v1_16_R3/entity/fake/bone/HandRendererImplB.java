/*
 * Shows an item on a model bone by spawning two client-side entities for players in range: an
 * invisible armor stand that wears the item, and an area effect cloud that the armor stand rides.
 * Construction places both at the bone's position. initialize() must run before update() does
 * anything; from then on, each update() teleports the cloud, turns the armor stand and sends its
 * metadata and any changed equipment. setModel() only records the item and marks it dirty, so the
 * new item reaches clients on the next update() or updateModel(). Spawn and despawn each exist for
 * every player the range manager reports and for a single player.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_16_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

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

public class HandRendererImplB implements HandRenderer {

    private ModelBone bone;
    /**
     * Same object as bone when the bone is an ItemHolder, otherwise null.
     */
    private ItemHolder itemBone;
    /**
     * Starts as RangeManager.EMPTY and is replaced in setBone by the modeled entity's range
     * manager; every broadcast method reads its players from here.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    /**
     * Item last passed to setModel; isItemDirty records that update() has not yet sent it.
     */
    private ItemStack item;
    private boolean isItemDirty;

    /**
     * Set by initialize(); update() and setDisplay() return at once while it is false.
     */
    private boolean isInitialized = false;

    public HandRendererImplB(ModelBone bone) {
        setBone(bone);

        // The display slot is read through itemBone, so the bone passed in must be an ItemHolder;
        // both entities get the same slot.
        FakeEntity.DisplaySlot display = itemBone.getDisplay();
        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(false);
        cloud.setDisplay(display);
        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // The armor stand starts with the rotation from getBoneRotation and is invisible, so only
        // the item it wears shows.
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(false);
        armorStand.setDisplay(display);
    }

    @Override
    public void setBone(ModelBone modelBone) {
        bone = modelBone;
        // Any other bone type leaves itemBone null.
        itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        rangeManager = modelBone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Re-reads the bone position, which may have changed since construction, before update()
        // is allowed to run.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMetadata = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMetadata = armorStand.updateMeta(true);
        // The mount makes the armor stand a passenger of the cloud; it is sent after both spawn
        // packets because it names both entity ids.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // Only the cloud's spawn goes through sendProtocolDependant with the spawn offset
        // constant; the remaining packets share one plain send, in the order they were built.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloud, cloudSpawn,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMetadata, armorStandSpawn,
                armorStandMetadata, mount);

        // Equipment is put on the model ticker's queue rather than sent with the spawn batch; the
        // lambda reads the item field when the task runs, not when it is queued.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        // Same packet sequence as spawn(), addressed only to the given player.
        PacketPlayOutSpawnEntity cloudSpawn = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMetadata = cloud.meta();
        PacketPlayOutSpawnEntity armorStandSpawn = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata armorStandMetadata = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, cloud, cloudSpawn,
                PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMetadata, armorStandSpawn, armorStandMetadata, mount);

        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entity ids at once.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                cloud.getEntityId(), armorStand.getEntityId());

        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                cloud.getEntityId(), armorStand.getEntityId());

        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // Only the cloud gets a teleport; the armor stand rides it, so its stored location is
        // overwritten in place and gets no packet of its own.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        // The look and metadata packets are built after the rotation and location above have been
        // updated.
        PacketPlayOutEntity.PacketPlayOutEntityLook look = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        // Equipment is built only when setModel changed the item since the last update, and the
        // flag is then cleared. Example: setModel(a) followed by two updates sends item a once.
        PacketPlayOutEntityEquipment equipment = null;
        if (isItemDirty) {
            equipment = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        // The cloud teleport goes through sendProtocolDependant with the update offset constant;
        // look, metadata and equipment follow in one send.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), cloud, teleport,
                PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), look, metadata, equipment);
    }

    @Override
    public void updateModel() {
        // Sends the current item every time, without reading or clearing isItemDirty.
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(item);

        NetworkUtils.send(rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean isSmall) {
        // Only changes state on the two entities; no packet is sent here.
        armorStand.setSmall(isSmall);
        cloud.setSmall(isSmall);
    }

    @Override
    public void setModel(ItemStack item) {
        // Nothing is sent here; the item goes out on the next update(), updateModel() or spawn.
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glow) {
        armorStand.setGlowing(glow);
        // When updateMeta(false) returns null, no packet is sent.
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Ignored before initialize(); after it, only the entities' slots change, with no packet
        // sent.
        if (!isInitialized)
            return;

        armorStand.setDisplay(slot);
        cloud.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        // Hands the base entity's world and the current item to the armor stand.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // Prefers the client approximate rotation and falls back to the bone's own rotation when
        // that is null.
        EulerAngle calibrated = bone.getClientAproxRotation();
        if (calibrated != null)
            return calibrated;

        return bone.getRotation();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
