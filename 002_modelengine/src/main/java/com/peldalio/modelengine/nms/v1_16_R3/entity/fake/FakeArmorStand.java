/*
 * Builds raw packets for a client-side armor stand that carries a model part. It also tracks which
 * metadata items changed, so updateMeta can send only those. Setters update a flag or a pose, mark
 * the matching DataWatcher item dirty, and return without marking when the value is unchanged.
 * Position packets use the stored location plus a pivot offset chosen by display slot, small flag
 * and yaw byte. That offset exists only after spawn or updateYaw, which createRealRenderer also
 * relies on. setDisplay changes which pose index the rotation item writes to and which equipment
 * slot updateEquipment targets.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_16_R3.NMSUtils;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.EntityArmorStand;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.IChatBaseComponent;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.Vector3f;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R3.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class FakeArmorStand {

    private final int entityId;
    private final UUID uuid;

    private final Vector location = new Vector();
    /**
     * The yaw in packet byte units. It is converted back to degrees with TMath.byteToRot when an
     * offset or a real entity needs it.
     */
    private byte lastYaw;
    /**
     * Null until spawn or updateYaw runs updateOffset.
     */
    private Vector lastOffset;

    /**
     * Each item carries its own dirty flag, set with a(true) and read with c() in addDirtyData.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Optional<IChatBaseComponent>> customNameDataItem;
    private final DataWatcher.Item<Boolean> customNameVisibleDataItem;
    private final DataWatcher.Item<Byte> standDataItem;

    @Getter
    private boolean isInvisible = false;
    @Getter
    private boolean isGlowing = false;
    private boolean isCustomNameVisible = false;
    @Getter
    private boolean isSmall = false;
    @Getter
    private EulerAngle rotation;

    /**
     * Not final, because setDisplay swaps it for an item on the head, main arm or off arm pose
     * index.
     */
    private DataWatcher.Item<Vector3f> rotationDataItem;

    @Getter
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.HEAD;

    public FakeArmorStand(double x, double y, double z) {
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE );
        customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);
        // Starts with bit 4 of the stand flags set. setSmall toggles bit 0 of the same byte.
        standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 0x10);
        rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0, 0, 0));
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0f);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte byteYaw = TMath.rotToByte(yaw);
        updateOffset(byteYaw);
        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(entityId);
        spawn.a(uuid);
        spawn.d(IRegistry.ENTITY_TYPE.a(EntityTypes.ARMOR_STAND));
        spawn.writeDouble(location.getX() + lastOffset.getX());
        spawn.writeDouble(location.getY() + lastOffset.getY());
        spawn.writeDouble(location.getZ() + lastOffset.getZ());
        spawn.writeByte(0);
        // The first byte is pitch (0) and the second is yaw, so the stand spawns already facing
        // the given yaw.
        spawn.writeByte(byteYaw);
        spawn.writeInt(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        return NetworkUtils.writeData(new PacketPlayOutSpawnEntity(), spawn);
    }

    /**
     * With isAll, every item is sent without touching the dirty flags, so items dirty before the
     * call are sent again by the next partial update. Returns null when nothing is dirty.
     */
    public PacketPlayOutEntityMetadata updateMeta(boolean isAll) {
        List<DataWatcher.Item<?>> dirty = packData(isAll);
        if (dirty.isEmpty())
            return null;
        PacketDataSerializer meta = NetworkUtils.createByteBuf();
        meta.d(entityId);
        NetworkUtils.packMeta(dirty, meta);
        return NetworkUtils.writeData(new PacketPlayOutEntityMetadata(), meta);
    }

    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean force) {
        byte nYaw = TMath.rotToByte(yaw);
        // Without force, an unchanged yaw byte sends nothing. With force, the look packet is
        // rebuilt even for the same byte.
        if (!force && lastYaw == nYaw)
            return null;
        updateOffset(nYaw);
        PacketDataSerializer rot = NetworkUtils.createByteBuf();
        rot.d(entityId);
        // Yaw byte, then pitch 0, then an on-ground flag of false.
        rot.writeByte(nYaw);
        rot.writeByte(0);
        rot.writeBoolean(false);
        return NetworkUtils.writeData(new PacketPlayOutEntity.PacketPlayOutEntityLook(), rot);
    }
    
    public PacketPlayOutEntityEquipment updateEquipment(ItemStack item) {
        PacketDataSerializer equip = NetworkUtils.createByteBuf();
        equip.d(entityId);
        // The equipment slot index follows the display: 0 for the main hand, 1 for the off hand,
        // and 5 for any other slot.
        equip.writeByte(switch (display) {
            case MAIN_HAND -> 0;
            case OFF_HAND -> 1;
            default -> 5;
        });
        equip.a(CraftItemStack.asNMSCopy(item));
        return NetworkUtils.writeData(new PacketPlayOutEntityEquipment(), equip);
    }

    public PacketPlayOutMount addPassengers(Set<Entity> passengers) {
        PacketDataSerializer mount = NetworkUtils.createByteBuf();
        mount.d(entityId);
        // Count first, then each id, in the set's iteration order.
        mount.d(passengers.size());
        for (Entity ent : passengers)
            mount.d(ent.getEntityId());
        return NetworkUtils.writeData(new PacketPlayOutMount(), mount);
    }

    public void setInvisible(boolean flag) {
        if (isInvisible == flag)
            return;
        isInvisible = flag;
        // Bit 5 of the common flags byte holds invisibility and bit 6 holds glowing. Both live in
        // the one commonDataItem.
        NMSUtils.setBit(commonDataItem, 5, flag);
        commonDataItem.a(true);
    }

    public void setGlowing(boolean flag) {
        if (isGlowing == flag)
            return;
        isGlowing = flag;
        NMSUtils.setBit(commonDataItem, 6, flag);
        commonDataItem.a(true);
    }

    public void setCustomName(String name) {
        // A null name gives an empty Optional, which clears the name on the next metadata update.
        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(name);
        // Unlike the other setters, this one always marks the item dirty, even when the name is
        // unchanged.
        customNameDataItem.a(Optional.ofNullable(component));
        customNameDataItem.a(true);
    }

    public void setCustomNameVisible(boolean flag) {
        if (flag == isCustomNameVisible)
            return;
        isCustomNameVisible = flag;
        customNameVisibleDataItem.a(flag);
        customNameVisibleDataItem.a(true);
    }

    public void setSmall(boolean flag) {
        if (isSmall == flag)
            return;
        isSmall = flag;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        NMSUtils.setBit(standDataItem, 0, flag);
        standDataItem.a(true);
    }

    public void setRotation(EulerAngle rotation) {
        // While rotation is still null, any non-null angle differs from it, so the first call
        // always marks the item dirty.
        if (rotation.equals(this.rotation))
            return;
        this.rotation = rotation;
        this.rotationDataItem.a(NMSUtils.toNMS(rotation));
        this.rotationDataItem.a(true);
    }

    public void setDisplay(FakeEntity.DisplaySlot slot) {
        if (display == slot)
            return;
        display = slot;
        // The replacement item is built from the current rotation and marked dirty at the end. The
        // next updateMeta therefore writes the pose to the index of the new slot.
        this.rotationDataItem = switch (slot) {
            case MAIN_HAND -> new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, NMSUtils.toNMS(rotation));
            case OFF_HAND -> new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, NMSUtils.toNMS(rotation));
            default -> new DataWatcher.Item<>(DataAccessors.HEAD_POSE, NMSUtils.toNMS(rotation));
        };
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        this.rotationDataItem.a(true);
    }

    /**
     * Requires lastOffset, which is only set once spawn or updateYaw has run. Spawns a real marker
     * armor stand into the world at the fake stand's pivot position.
     */
    public void createRealRenderer(World world, ItemStack itemStack) {
        WorldServer level = ((CraftWorld) world).getHandle();
        EntityArmorStand armorStand = new EntityArmorStand(EntityTypes.ARMOR_STAND, level);
        armorStand.setPosition(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
        // lastYaw is stored in packet byte units, the entity expects degrees
        float yawDegrees = TMath.byteToRot(lastYaw);
        armorStand.yaw = yawDegrees;
        armorStand.n(yawDegrees);
        armorStand.setHeadRotation(yawDegrees);
        // The real stand is a gravity-free, invisible marker whose head slot holds the item and
        // whose head pose is the stored rotation.
        armorStand.setMarker(true);
        armorStand.setSmall(isSmall());
        armorStand.setNoGravity(true);
        armorStand.setInvisible(true);
        armorStand.setHeadPose(NMSUtils.toNMS(rotation));
        armorStand.setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(itemStack));
        level.addEntity(armorStand);
    }

    private List<DataWatcher.Item<?>> packData(boolean isAll) {
        // The fixed order here matches the partial path below, so both send items in the same
        // sequence.
        if (isAll)
            return List.of(
                    commonDataItem, airTickDataItem, customNameDataItem, customNameVisibleDataItem,
                    standDataItem, rotationDataItem
            );
        List<DataWatcher.Item<?>> list = new ArrayList<>();
        addDirtyData(list, commonDataItem);
        addDirtyData(list, airTickDataItem);
        addDirtyData(list, customNameDataItem);
        addDirtyData(list, customNameVisibleDataItem);
        addDirtyData(list, standDataItem);
        addDirtyData(list, rotationDataItem);
        return list;
    }

    private void addDirtyData(List<DataWatcher.Item<?>> list, DataWatcher.Item<?> dataItem) {
        // Clean items are skipped. Each dirty one is added once, then its flag is cleared so the
        // same change is not sent again.
        if (!dataItem.c())
            return;
        list.add(dataItem);
        dataItem.a(false);
    }

    private void updateOffset(byte yaw) {
        // The offset is recomputed only when the yaw byte changes or none exists yet. Changes to
        // size or display refresh it through their own setters.
        if (lastYaw == yaw && lastOffset != null)
            return;
        lastYaw = yaw;
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(yaw));
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Vector getLocation() {
        return location;
    }
}
