/*
 * Renders a bone's held item for players by faking two client-side entities: an invisible armor
 * stand that wears the item, mounted as a passenger on an area effect cloud that carries it.
 * Spawning sends the cloud, then the stand, its metadata and the mount packet, and queues the
 * equipment packet on the model ticker. Each update teleports only the cloud, then sends the
 * stand's look and metadata, plus its equipment when setModel has marked the item dirty. Nothing
 * moves until initialize has run.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R3.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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
     * Refers to the same object as bone when the bone is an ItemHolder, otherwise it is null.
     */
    private ItemHolder itemBone;
    /**
     * Starts as EMPTY and is replaced in the constructor through setBone. It supplies the players
     * that every broadcast goes to.
     */
    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    private ItemStack item;
    /**
     * Set by setModel and cleared by update once it has built an equipment packet, so each change
     * of item is sent once by update. updateModel sends the item whatever this flag says and
     * leaves it as it is.
     */
    private boolean isItemDirty;

    /**
     * Stays false until initialize runs, and update and setDisplay return early while it is false.
     */
    private boolean isInitialized = false;

    /**
     * Both fakes start at the bone's current position and take the item holder's display slot. The
     * bone must be an ItemHolder, because itemBone is read right after setBone. The stand also
     * starts with the rotation that update keeps applying.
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
        this.itemBone = bone instanceof ItemHolder itemHolder ? itemHolder : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        // Moves both fakes to where the bone is now, which may differ from their position at
        // construction.
        cloud.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());

        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metaCloud = cloud.meta();
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metaArmorStand = armorStand.updateMeta(true);
        // The mount packet names the stand as the cloud's passenger, so it has to reach players
        // after both spawn packets. That is why it comes last in the batch below.
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        // The cloud's spawn packet goes through the protocol-dependant path with the spawn ride
        // offset key, ahead of the ordinary batch.
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), metaCloud, spawnArmorStand, metaArmorStand, mount);
        // Equipment is not part of the batch; it is queued as a ticker task instead. The lambda
        // reads the item field when the task runs, so it sends the item set by then, not the one
        // set at spawn time.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item)));
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metaCloud = cloud.meta();
        PacketPlayOutSpawnEntity spawnArmorStand = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata metaArmorStand = armorStand.updateMeta(true);
        PacketPlayOutMount mount = cloud.addPassengers(armorStand.getEntityId());

        NetworkUtils.sendProtocolDependant(player, spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, metaCloud, spawnArmorStand, metaArmorStand, mount);
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, armorStand.updateEquipment(item)));
    }

    @Override
    public void despawn() {
        // A single destroy packet removes both the carrier and its passenger.
        PacketPlayOutEntityDestroy despawn = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(rangeManager.getPlayerInRange(), despawn);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy despawn = new PacketPlayOutEntityDestroy(cloud.getEntityId(), armorStand.getEntityId());
        NetworkUtils.send(player, despawn);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        // The stand gets the bone's rotation, and its stored location is moved in place to the
        // bone's position. No teleport is sent for the stand, because as the cloud's passenger it
        // follows the one entity that is teleported.
        armorStand.setRotation(getBoneRotation());
        armorStand.getLocation()
                .zero()
                .add(bone.getPosition());
        PacketPlayOutEntityTeleport carrier = cloud.updatePosition(bone.getYaw(), bone.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook rotArmorStand = armorStand.updateYaw(bone.getYaw(), false);
        PacketPlayOutEntityMetadata metaArmorStand = armorStand.updateMeta(false);
        // Stays null unless setModel has changed the item since the last update.
        PacketPlayOutEntityEquipment equipArmorStand = null;
        if (isItemDirty) {
            equipArmorStand = armorStand.updateEquipment(this.item);
            isItemDirty = false;
        }

        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), carrier, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), rotArmorStand, metaArmorStand, equipArmorStand);
    }

    @Override
    public void updateModel() {
        // Sends the current item without any check of the dirty flag.
        PacketPlayOutEntityEquipment equipArmorStand = armorStand.updateEquipment(this.item);

        NetworkUtils.send(rangeManager.getPlayerInRange(), equipArmorStand);
    }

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
    public void setGlowing(boolean flag) {
        armorStand.setGlowing(flag);
        PacketPlayOutEntityMetadata metaArmorStand = armorStand.updateMeta(false);
        // A null result means there is no metadata packet to send, so nothing is broadcast.
        if (metaArmorStand == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), metaArmorStand);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot display) {
        // Ignored before initialize. After it, only the local display state of both fakes changes,
        // and this method sends no packet.
        if (!isInitialized)
            return;

        armorStand.setDisplay(display);
        cloud.setDisplay(display);
    }

    @Override
    public void createRealRenderer() {

        // Builds the stand's real renderer in the world of the modeled entity's base, using the
        // item set at the time of the call.
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // Uses the client-side approximated rotation when the bone has one, and falls back to the
        // bone's own rotation when that value is null.
        EulerAngle clientAproxRotation = bone.getClientAproxRotation();
        if (clientAproxRotation != null) {
            return clientAproxRotation;
        }

        return bone.getRotation();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
