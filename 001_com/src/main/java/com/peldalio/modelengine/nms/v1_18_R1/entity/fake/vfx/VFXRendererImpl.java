/*
 * Shows a VFX to nearby players through two packet-only entities: an area effect cloud and an
 * invisible armor stand mounted on it that wears the model item in its head slot. The constructor
 * places both at the VFX position. initialize() must run before the color, enchant and data
 * setters, because it builds the item they edit; until it or setModel() runs, item is null.
 * spawn() sends the spawn, metadata and mount packets, and update() resends position, yaw and
 * metadata. Item and visibility changes only set isItemDirty, which update() turns into a single
 * equipment packet.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.PacketDataFixer;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeAreaEffectCloud;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.FakeArmorStand;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

public class VFXRendererImpl implements VFXRenderer {

    /**
     * Air item sent as equipment while the model is hidden, so the stand's head slot shows
     * nothing.
     */
    private static final ItemStack empty = new ItemStack(Material.AIR);

    private final VFX vfx;
    private final RangeManager rangeManager;
    private final FakeAreaEffectCloud cloud;
    private final FakeArmorStand armorStand;

    /**
     * Model item worn by the stand; setColor, setEnchant and setData edit this stack in place.
     */
    private ItemStack item;
    /**
     * Set by every item or visibility change; update() clears it after building the packet, so
     * several changes between two updates cost one equipment packet.
     */
    private boolean isItemDirty;
    /**
     * color and isEnchant hold the last applied values, so a setter called again with the same
     * value returns early.
     */
    private Color color;
    private boolean isEnchant;
    private boolean isModelVisible = true;

    public VFXRendererImpl(VFX vfx) {
        this.vfx = vfx;
        this.rangeManager = vfx.getRangeManager();
        Vector position = vfx.getPosition();
        boolean small = vfx.isSmall();

        cloud = new FakeAreaEffectCloud(position.getX(), position.getY(), position.getZ());
        cloud.setSmall(small);
        cloud.setDisplay(FakeEntity.DisplaySlot.HEAD);

        // The stand is invisible so only its head item shows; it shares the small flag and head
        // display slot with the cloud.
        armorStand = new FakeArmorStand(position.getX(), position.getY(), position.getZ());
        armorStand.setRotation(vfx.getRotation());
        armorStand.setInvisible(true);
        armorStand.setSmall(small);
        armorStand.setDisplay(FakeEntity.DisplaySlot.HEAD);
    }

    @Override
    public void initialize() {
        Vector position = vfx.getPosition();
        cloud.setLocation(position.getX(), position.getY(), position.getZ());
        armorStand.setLocation(position.getX(), position.getY(), position.getZ());

        // A new base item replaces any stack passed to setModel() earlier.
        item = ModelEngineAPI.api.getGenerator().getBaseItemType().create();
        // The cached values are reset to match the fresh item, so the setters apply the vfx values.
        color = null;
        isEnchant = false;
        setColor(vfx.getColor());
        setData(vfx.getData());
        setEnchant(vfx.isEnchant());
        // setModelVisible() marks the item dirty even when visibility is unchanged.
        setModelVisible(vfx.isVisible());
    }

    @Override
    public void spawn() {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity spawnStand = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata metadataStand = armorStand.updateMeta(true);

        // The cloud spawn goes out first through sendProtocolDependant with the spawn offset; the
        // rest follows in one batch that ends with the mount packet.
        PacketPlayOutMount setPassengers = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), (Packet) spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) cloudMeta, (Packet) spawnStand, (Packet) metadataStand, (Packet) setPassengers);
        // The lambda reads item, isModelVisible and the players in range when the ticker runs it,
        // so changes made before then are included.
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) armorStand.updateEquipment(isModelVisible ? item : empty))
        );
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity spawnCloud = cloud.spawn();
        PacketPlayOutEntityMetadata cloudMeta = cloud.meta();

        PacketPlayOutSpawnEntity spawnStand = armorStand.spawn(vfx.getYaw());
        PacketPlayOutEntityMetadata metadataStand = armorStand.updateMeta(true);

        PacketPlayOutMount setPassengers = cloud.addPassengers(armorStand.getEntityId());
        NetworkUtils.sendProtocolDependant(player, (Packet) spawnCloud, PacketDataFixer.CLOUD_RIDE_OFFSET_SPAWN);
        NetworkUtils.send(player, (Packet) cloudMeta, (Packet) spawnStand, (Packet) metadataStand, (Packet) setPassengers);
        // Same deferral as spawn(); isItemDirty is left alone, so a pending change still reaches
        // everyone on the next update().
        ModelEngineAPI.getModelTicker().queueTask(() ->
                NetworkUtils.send(player, (Packet) armorStand.updateEquipment(isModelVisible ? item : empty))
        );
    }

    @Override
    public void despawn() {
        // One destroy packet removes both entities by id.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[]{cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) destroy);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[]{cloud.getEntityId(), armorStand.getEntityId()});
        NetworkUtils.send(player, (Packet) destroy);
    }

    @Override
    public void update() {
        armorStand.setRotation(vfx.getRotation());
        // The stand's stored location is reset in place with zero() and add() rather than
        // replaced.
        armorStand.getLocation().zero().add(vfx.getPosition());

        PacketPlayOutEntityTeleport teleport = cloud.updatePosition(vfx.getPosition());
        PacketPlayOutEntity.PacketPlayOutEntityLook rotate = armorStand.updateYaw(vfx.getYaw(), false);
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        // When nothing changed, equipment stays null and is passed to send as null.
        PacketPlayOutEntityEquipment equipment = null;

        if (isItemDirty) {
            equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
            isItemDirty = false;
        }
        NetworkUtils.sendProtocolDependant(rangeManager.getPlayerInRange(), (Packet) teleport, PacketDataFixer.CLOUD_RIDE_OFFSET_UPDATE);
        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) rotate, (Packet) metadata, (Packet) equipment);
    }

    @Override
    public void updateModel() {
        // Sends every time and leaves isItemDirty set, so a pending change goes out again on the
        // next update().
        PacketPlayOutEntityEquipment equipment = armorStand.updateEquipment(isModelVisible ? item : empty);
        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) equipment);
    }

    @Override
    public void setSmall(boolean b) {
        armorStand.setSmall(b);
        cloud.setSmall(b);
    }

    @Override
    public void setModel(ItemStack itemStack) {
        // The stack is stored as given, so later setter calls edit the caller's object.
        item = itemStack;
        isItemDirty = true;
    }

    @Override
    public void setModelVisible(boolean visible) {
        isModelVisible = visible;
        isItemDirty = true;
    }

    @Override
    public void setGlowing(boolean enable) {
        armorStand.setGlowing(enable);
        // Unlike the other setters, this sends metadata at once; if updateMeta(false) returns
        // null, nothing is sent.
        PacketPlayOutEntityMetadata metadata = armorStand.updateMeta(false);
        if (metadata == null)
            return;

        NetworkUtils.send(rangeManager.getPlayerInRange(), (Packet) metadata);
    }

    @Override
    public void setColor(Color color) {
        // A null color fails on equals; a color equal to the cached one returns before the item or
        // the dirty flag is touched.
        if (color.equals(this.color))
            return;

        this.color = color;
        BaseItemEnum baseItem = ModelEngineAPI.api.getGenerator().getBaseItemType();
        ItemMeta meta = item.getItemMeta();
        baseItem.color(meta, color);
        item.setItemMeta(meta);

        isItemDirty = true;
    }

    @Override
    public void setEnchant(boolean isEnchant) {
        if (this.isEnchant == isEnchant)
            return;

        this.isEnchant = isEnchant;
        if (isEnchant)
            item.addUnsafeEnchantment(Enchantment.VANISHING_CURSE, 1);
        else
            item.removeEnchantment(Enchantment.VANISHING_CURSE);

        isItemDirty = true;
    }

    @Override
    public void setData(int data) {
        // There is no equality check, so every call with non-null meta marks the item dirty; with
        // null meta the call changes nothing.
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;

        meta.setCustomModelData(data);
        item.setItemMeta(meta);
        isItemDirty = true;
    }

    @Override
    public void createRealRenderer() {
        // Uses the world of the vfx base and the item currently shown, or air when the model is
        // hidden.
        armorStand.createRealRenderer(vfx.getBase().getWorld(), isModelVisible ? item : empty);
    }

    @Override
    public UUID getRendererUUID() {
        // The returned id is the armor stand's, the entity that wears the model.
        return armorStand.getUuid();
    }

    public FakeAreaEffectCloud getCloud() {
        return cloud;
    }

    public FakeArmorStand getArmorStand() {
        return armorStand;
    }
}
