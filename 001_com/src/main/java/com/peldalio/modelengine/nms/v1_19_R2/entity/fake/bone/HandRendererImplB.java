/*
 * Shows a bone's held item to players through two client-side fake entities: an invisible armor
 * stand riding an area effect cloud. The constructor and setBone bind the bone, its ItemHolder
 * view and the modeled entity's range manager, and initialize moves both fakes to the bone and
 * unlocks update and setDisplay. spawn sends spawn, metadata and mount packets to in-range players
 * or to one player, then queues the equipment packet on the model ticker. update teleports the
 * cloud, turns and refreshes the stand, and resends equipment only after setModel has marked the
 * item dirty.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R2.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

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
     * Starts as RangeManager.EMPTY and is replaced by setBone, so every broadcast below goes to
     * the modeled entity's in-range players.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    /**
     * Written by setModel and read by spawn, update, updateModel and createRealRenderer; it stays
     * null until setModel is called.
     */
    private ItemStack item;
    /**
     * Set by setModel and cleared by update, so each setModel call yields one equipment packet in
     * the next update.
     */
    private boolean isItemDirty;

    /**
     * Stays false until initialize runs; update and setDisplay do nothing before then.
     */
    private boolean isInitialized = false;

    public HandRendererImplB(ModelBone bone) {
        this.setBone(bone);
        // setBone must run first, because the display slot is read through the itemBone field that
        // it fills.
        FakeEntity.DisplaySlot display = itemBone.getDisplay();

        cloud = new FakeAreaEffectCloud(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        cloud.setSmall(false);
        cloud.setDisplay(display);

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // The rotation comes from getBoneRotation, so the client approximation is used when the
        // bone has one.
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(false);
        armorStand.setDisplay(display);
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // itemBone is null when the bone is not an ItemHolder.
        this.itemBone = bone instanceof ItemHolder ih ? ih : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Both fakes move to the bone's current position, which may differ from the one used at
        // construction.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity pSpawnCloud = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata pMetaCloud = cloud.meta();

        PacketPlayOutSpawnEntity pSpawnStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata pMetaStand = armorStand.updateMeta(true);

        // The cloud's mount packet names the armor stand as its passenger and is placed after both
        // spawn packets in the send order below.
        PacketPlayOutMount pMountCloud = cloud.addPassengers(armorStand.getEntityId());

        // Only the cloud spawn goes through sendProtocolDependant with the spawn ride offset, so
        // its handling can differ by client protocol; the other packets use a plain send.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), pSpawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), pMetaCloud, pSpawnStand, pMetaStand, pMountCloud);

        // Equipment goes out on a later ticker task, after the spawn packets. The lambda reads
        // rangeManager and item when it runs, not when it is queued.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity pSpawnCloud = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata pMetaCloud = cloud.meta();

        PacketPlayOutSpawnEntity pSpawnStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata pMetaStand = armorStand.updateMeta(true);

        PacketPlayOutMount pMountCloud = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, pSpawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, pMetaCloud, pSpawnStand, pMetaStand, pMountCloud);

        // Same deferred equipment send as the broadcast spawn, but only to the captured player.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both the cloud and the armor stand ids.
        PacketPlayOutEntityDestroy pDespawnCloud = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), pDespawnCloud);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy pDespawnCloud = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, pDespawnCloud);
    }

    @Override
    public void update() {

        if (!isInitialized) return;

        armorStand.setRotation(getBoneRotation());
        // The stand's stored location is reset in place to the bone position, but no teleport is
        // sent for it, since it moves by riding the cloud teleported below.
        armorStand.getLocation().zero().add(bone.getPosition());

        PacketPlayOutEntityTeleport pTpCloud = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        // The stand's yaw is sent as its own look packet, because the cloud teleport does not turn
        // the passenger.
        PacketPlayOutEntity.PacketPlayOutEntityLook pRotStand = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata pMetaStand = armorStand.updateMeta(false);

        // This stays null when setModel has not been called since the last update, and it is still
        // passed to send below.
        PacketPlayOutEntityEquipment pEquipStand = null;
        if (isItemDirty) {
            pEquipStand = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), pTpCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), pRotStand, pMetaStand, pEquipStand);
    }

    @Override
    public void updateModel() {
        // The equipment is sent at once whatever the dirty flag says, and the flag is left
        // unchanged, so a pending setModel still resends on the next update.
        PacketPlayOutEntityEquipment pEquipStand = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), pEquipStand);
    }

    @Override
    public void setSmall(boolean small) {
        // This only changes local state on both fakes and sends no packet.
        armorStand.setSmall(small);
        cloud.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        this.isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        // The metadata is sent right away, and only when updateMeta returns a packet.
        PacketPlayOutEntityMetadata pMeta = armorStand.updateMeta(false);
        if (pMeta == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), pMeta);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Calls before initialize are ignored, which leaves the slot set by the constructor in
        // place.
        if (!isInitialized) return;
        armorStand.setDisplay(slot);
        cloud.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        // The base entity's world and the current item are handed to the armor stand.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    /**
     * Returns the bone's client-approximated rotation, and falls back to getRotation when that is
     * null.
     */
    private EulerAngle getBoneRotation() {
        EulerAngle r = bone.getClientAproxRotation();
        if (r != null)
            return r;
        return bone.getRotation();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
