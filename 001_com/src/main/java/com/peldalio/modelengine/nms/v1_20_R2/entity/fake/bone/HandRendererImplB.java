/*
 * Shows an item at a model bone for nearby players with two packet-only entities: an invisible
 * armor stand that holds the item and an area effect cloud that carries it. The bone supplies
 * position, yaw and rotation. The range manager taken from the bone's modeled entity decides which
 * players receive the packets. initialize must run before update or setDisplay have any effect.
 * After that, spawn sends the entities, update moves them, and despawn removes both with one
 * packet. Item changes from setModel are kept behind a dirty flag and go out on the next update.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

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
    private ItemHolder itemBone;
    /**
     * Starts as RangeManager.EMPTY and is replaced by the modeled entity's manager in setBone,
     * which the constructor calls before anything else.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by setModel and cleared by update once the equipment packet is built, so several
     * setModel calls between updates produce one equipment packet.
     */
    private boolean isItemDirty;

    /**
     * Gates update and setDisplay, and only initialize sets it.
     */
    private boolean isInitialized = false;

    public HandRendererImplB(ModelBone bone) {
        this.setBone(bone);
        // The display slot is read through the bone as an ItemHolder, so this constructor expects
        // a bone of that type.
        FakeEntity.DisplaySlot display = this.itemBone.getDisplay();

        // Both fake entities start at the bone's position at construction time, and initialize
        // later moves them to wherever the bone is at that point.
        this.cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.cloud.setSmall(false);
        this.cloud.setDisplay(display);

        this.armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setRotation(getBoneRotation());
        this.armorStand.setInvisible(true);
        this.armorStand.setSmall(false);
        this.armorStand.setDisplay(display);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        // The range manager is looked up again on every setBone, so moving to a bone of another
        // model also changes who gets packets.
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        this.cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        // All packets are built before any is sent. The mount packet makes the armor stand a
        // passenger of the cloud, so it is placed after both spawn packets.
        PacketPlayOutSpawnEntity spawnCloud = this.cloud.spawn(this.bone.getYaw());
        PacketPlayOutEntityMetadata metaCloud = this.cloud.meta();
        PacketPlayOutSpawnEntity spawnArmorStand = this.armorStand.spawn(this.bone.getYaw());
        PacketPlayOutEntityMetadata metaArmorStand = this.armorStand.updateMeta(true);
        PacketPlayOutMount mount = this.cloud.addPassengers(this.armorStand.getEntityId());

        // Only the cloud spawn goes through the protocol-dependant path with the spawn ride
        // offset, and the rest follow as one ordered batch.
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), metaCloud, spawnArmorStand, metaArmorStand, mount);
        // Equipment is queued on the model ticker instead of joining the batch above. It sends
        // whatever item holds when the task runs, which is null if setModel was never called.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(this.rangeManager.getPlayerInRange(), this.armorStand.updateEquipment(this.item)));
    }

    @Override
    public void spawn(Player player) {
        // Same sequence as spawn(), but sent only to the given player instead of everyone in
        // range.
        PacketPlayOutSpawnEntity spawnCloud = this.cloud.spawn(this.bone.getYaw());
        PacketPlayOutEntityMetadata metaCloud = this.cloud.meta();
        PacketPlayOutSpawnEntity spawnArmorStand = this.armorStand.spawn(this.bone.getYaw());
        PacketPlayOutEntityMetadata metaArmorStand = this.armorStand.updateMeta(true);
        PacketPlayOutMount mount = this.cloud.addPassengers(this.armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, metaCloud, spawnArmorStand, metaArmorStand, mount);
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, this.armorStand.updateEquipment(this.item)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the armor stand.
        PacketPlayOutEntityDestroy despawn = new PacketPlayOutEntityDestroy(this.cloud.getEntityId(), this.armorStand.getEntityId());
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), despawn);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy despawn = new PacketPlayOutEntityDestroy(this.cloud.getEntityId(), this.armorStand.getEntityId());
        NetworkUtils.send(player, despawn);
    }

    @Override
    public void update() {
        // Before initialize nothing is moved or sent.
        if (!this.isInitialized)
            return;

        // The armor stand's rotation and location are updated in place, and zero() then add()
        // overwrites its stored location with the bone position.
        this.armorStand.setRotation(getBoneRotation());
        this.armorStand.getLocation().zero().add(this.bone.getPosition());

        // Only the cloud is teleported, since the armor stand rides it. The stand itself gets just
        // a yaw and a metadata packet.
        PacketPlayOutEntityTeleport position = this.cloud.updatePosition(this.bone.getYaw(), this.bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook yaw = this.armorStand.updateYaw(this.bone.getYaw(), false);
        PacketPlayOutEntityMetadata meta = this.armorStand.updateMeta(false);

        // Stays null when no item change is pending, so the batch below carries no new equipment
        // in that case.
        PacketPlayOutEntityEquipment equipment = null;
        if (this.isItemDirty) {
            equipment = this.armorStand.updateEquipment(this.item);
            this.isItemDirty = false;
        }
        NetworkUtils.sendProtocolDependant(this.rangeManager.getPlayerInRange(), position, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), yaw, meta, equipment);
    }

    @Override
    public void updateModel() {
        // Sends the current item at once without checking or clearing isItemDirty, so a pending
        // change is sent again on the next update.
        PacketPlayOutEntityEquipment equipment = this.armorStand.updateEquipment(this.item);
        NetworkUtils.send(this.rangeManager.getPlayerInRange(), equipment);
    }

    @Override
    public void setSmall(boolean isSmall) {
        this.armorStand.setSmall(isSmall);
        this.cloud.setSmall(isSmall);
    }

    @Override
    public void setModel(ItemStack item) {
        // Only records the item and marks it dirty. Nothing is sent until the next update or
        // updateModel.
        this.item = item;
        this.isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean isGlowing) {
        this.armorStand.setGlowing(isGlowing);
        // A null metadata packet counts as nothing to send, and the method stops without sending.
        PacketPlayOutEntityMetadata meta = this.armorStand.updateMeta(false);
        if (meta == null)
            return;

        NetworkUtils.send(this.rangeManager.getPlayerInRange(), meta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Ignored before initialize, and the constructor sets the first slot directly on both
        // entities instead.
        if (!this.isInitialized)
            return;

        this.armorStand.setDisplay(slot);
        this.cloud.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        // Hands the armor stand the world of the modeled entity's base along with the current
        // item.
        this.armorStand.createRealRenderer(this.bone.getActiveModel().getModeledEntity().getBase().getWorld(), this.item);
    }

    private EulerAngle getBoneRotation() {
        // Prefers the bone's client approximate rotation and falls back to its plain rotation when
        // that is null.
        EulerAngle clientAproxRotation = this.bone.getClientAproxRotation();
        if (clientAproxRotation != null)
            return clientAproxRotation;
        else
            return this.bone.getRotation();
    }

    public FakeAreaEffectCloud getCloud() {
        return this.cloud;
    }

    public FakeArmorStand getArmorStand() {
        return this.armorStand;
    }
}
