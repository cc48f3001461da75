/*
 * Shows a bone's held item to nearby players with two client-only entities: an invisible armor
 * stand that wears the item, riding an area effect cloud that carries it. The constructor builds
 * both at the bone's position, and initialize() moves them to its current position and enables
 * update(). spawn and despawn send or remove the pair, either for all players in range or for one
 * player. Each update() teleports the cloud, turns the stand and resends its metadata, and adds
 * equipment only when setModel() has changed the item. The range manager, taken from the bone's
 * modeled entity, picks the recipients of every broadcast.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_19_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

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
     * Starts as RangeManager.EMPTY, but setBone, which runs first in the constructor, replaces it
     * with the modeled entity's range manager.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;
    private ItemStack item;
    /**
     * Set by setModel and cleared by update once the equipment packet is built, so a changed item
     * is sent once per change rather than on every tick.
     */
    private boolean isItemDirty;
    /**
     * Stays false until initialize(); before then, update() and setDisplay() do nothing.
     */
    private boolean isInitialized = false;

    public HandRendererImplB(ModelBone bone) {
        // setBone must run before the rest, because the getDisplay() call below reads itemBone;
        // the bone has to be an ItemHolder here, or that call meets a null itemBone.
        this.setBone(bone);

        FakeEntity.DisplaySlot display = itemBone.getDisplay();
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
        // Bones that are not ItemHolders leave itemBone null; only the constructor reads it.
        this.itemBone = bone instanceof ItemHolder ? (ItemHolder) bone : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Moves both entities to the bone's current position, which may differ from where the
        // constructor placed them.
        this.cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        this.isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(true);
        // The mount packet makes the stand a passenger of the cloud, so later cloud teleports
        // carry the stand along.
        PacketPlayOutMount ride = cloud.addPassengers(armorStand.getEntityId());

        // The cloud spawn goes through sendProtocolDependant with the spawn offset constant, and
        // the rest go out with plain send afterwards, so the cloud exists on the client before the
        // mount packet names it.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), cloudMeta, spawnArmorStand, standMeta, ride);

        // Equipment goes out from a task queued on the model ticker, not with the spawn batch; the
        // lambda reads the item field when it runs, so an item set before then is the one sent.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata standMeta = armorStand.updateMeta(true);
        PacketPlayOutMount ride = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, cloudMeta, spawnArmorStand, standMeta, ride);

        // Same deferral as the broadcast spawn, but only this player receives the equipment.
        ModelEngineAPI.getModelTicker().queueTask(() -> NetworkUtils.send(player, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entity ids at once.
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
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());
        // The stand's location changes only locally, with no teleport of its own, since it rides
        // the cloud; zero().add() overwrites the vector in place.
        armorStand.getLocation().zero().add(bone.getPosition());
        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook yaw = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata meta = armorStand.updateMeta(false);
        PacketPlayOutEntityEquipment equip = null;
        // equip stays null when the item has not changed since the last send.
        if (isItemDirty) {
            equip = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        // As with spawning, the cloud teleport goes through sendProtocolDependant, here with the
        // update offset constant.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), yaw, meta, equip);
    }

    @Override
    public void updateModel() {
        // Unlike update(), this sends the equipment whatever isItemDirty says and leaves the flag
        // alone, so a pending change is sent again on the next update().
        PacketPlayOutEntityEquipment equip = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equip);
    }

    @Override
    public void setSmall(boolean small) {
        this.armorStand.setSmall(small);
        this.cloud.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        // Skips sending when updateMeta returns no packet.
        if (metadata == null)
            return;
        NetworkUtils.send(rangeManager.getPlayerInRange(), metadata);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Before initialize(), the slot change is dropped, not stored, and the slot given in the
        // constructor stays.
        if (!isInitialized)
            return;

        armorStand.setDisplay(slot);
        cloud.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        // Passes the world of the modeled entity's base, along with the current item, to the
        // stand's createRealRenderer.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // Prefers the client approximate rotation and falls back to the bone's own rotation when
        // it is null.
        EulerAngle clientRot = bone.getClientAproxRotation();
        if (clientRot != null)
            return clientRot;
        else
            return bone.getRotation();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
