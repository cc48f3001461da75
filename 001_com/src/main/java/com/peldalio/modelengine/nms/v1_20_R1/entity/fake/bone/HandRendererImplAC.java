/*
 * Renders a bone that holds an item as one invisible, full-size fake armor stand whose first
 * display slot comes from the ItemHolder bone. initialize places the stand and enables update;
 * spawn sends spawn and metadata packets and queues the equipment on the model ticker. update
 * sends a single movement packet, the metadata and the equipment only when setModel has marked it
 * dirty. The isC flag fixed at construction switches both the movement packet to the calibrated
 * form and the rotation source.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class HandRendererImplAC implements HandRenderer {

    private ModelBone bone;
    /**
     * Null when the bone is not an ItemHolder; the constructor calls getDisplay on it, so the bone
     * must be one.
     */
    private ItemHolder itemBone;

    private RangeManager rangeManager = RangeManager.EMPTY;

    private final FakeArmorStand armorStand;

    /**
     * Set only by setModel and stays null until that is called.
     */
    private ItemStack item;
    private boolean isItemDirty;

    private boolean isInitialized = false;
    private final boolean isC;

    public HandRendererImplAC(ModelBone bone, boolean isC) {
        // setBone must run before the stand is built because itemBone is read for the display
        // slot.
        setBone(bone);
        this.isC = isC;

        armorStand = new FakeArmorStand(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        armorStand.setRotation(getBoneRotation());
        armorStand.setInvisible(true);
        // Full size at construction; setSmall can change it later.
        armorStand.setSmall(false);
        armorStand.setDisplay(itemBone.getDisplay());
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.itemBone = bone instanceof ItemHolder item ? item : null;
        this.rangeManager = bone.getActiveModel().getModeledEntity().getRangeManager();
    }

    @Override
    public void initialize() {
        armorStand.setLocation(bone.getPosition().getX(), bone.getPosition().getY(), bone.getPosition().getZ());
        // No item is built here; the item comes only from setModel.
        isInitialized = true;
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnA = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata a = armorStand.updateMeta(true);

        NetworkUtils.send(rangeManager.getPlayerInRange(), spawnA, a);
        // Equipment is deferred to a ticker task, and the lambda reads item when the task runs.
        ModelEngineAPI.getModelTicker().queueTask(() -> {
            NetworkUtils.send(rangeManager.getPlayerInRange(), armorStand.updateEquipment(item));
        });
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnA = armorStand.spawn(bone.getYaw());
        PacketPlayOutEntityMetadata a = armorStand.updateMeta(true);

        NetworkUtils.send(player, spawnA, a);
        ModelEngineAPI.getModelTicker().queueTask(() -> {
            NetworkUtils.send(player, armorStand.updateEquipment(item));
        });
    }

    @Override
    public void despawn() {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {
                armorStand.getEntityId()
        });
        NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {
                armorStand.getEntityId()
        });
        NetworkUtils.send(player, destroy);
    }

    @Override
    public void update() {
        if (!isInitialized)
            return;

        armorStand.setRotation(getBoneRotation());

        // One packet both moves the stand and turns it, since both forms take the bone's yaw as
        // well as its position.
        Packet<?> packet;
        if (isC)
            packet = armorStand.updatePositionCalibrated(bone.getYaw(), bone.getPosition());
        else
            packet = armorStand.updatePosition(bone.getYaw(), bone.getPosition());

        PacketPlayOutEntityMetadata a = armorStand.updateMeta(false);

        PacketPlayOutEntityEquipment equip = null;
        // Equipment is resent only after setModel changed the item, then the flag is cleared.
        if (isItemDirty) {
            equip = armorStand.updateEquipment(item);
            isItemDirty = false;
        }

        NetworkUtils.send(rangeManager.getPlayerInRange(), packet, a, equip);
    }

    @Override
    public void updateModel() {
        PacketPlayOutEntityEquipment equip = armorStand.updateEquipment(item);
        NetworkUtils.send(rangeManager.getPlayerInRange(), equip);
    }

    @Override
    public void setSmall(boolean small) {
        armorStand.setSmall(small);
    }

    @Override
    public void setModel(ItemStack item) {
        this.item = item;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean glowing) {
        armorStand.setGlowing(glowing);
        PacketPlayOutEntityMetadata packet = armorStand.updateMeta(false);
        if (packet == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void setDisplay(FakeEntity.DisplaySlot slot) {
        // Ignored before initialize, so the slot set in the constructor stays until then.
        if (!isInitialized)
            return;

        armorStand.setDisplay(slot);
    }

    @Override
    public void createRealRenderer() {
        armorStand.createRealRenderer(bone.getActiveModel().getModeledEntity().getBase().getWorld(), item);
    }

    private EulerAngle getBoneRotation() {
        // With isC the bone's exact rotation is used; otherwise the client-approximated rotation,
        // falling back to the exact one when it is null.
        if (isC)
            return bone.getRotation();
        else {
            EulerAngle rot = bone.getClientAproxRotation();
            if (rot != null)
                return rot;
            else
                return bone.getRotation();
        }
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
