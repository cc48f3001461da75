/*
 * Describes a packet-only armor stand that shows an item in one display slot, and builds its
 * spawn, metadata, look, equipment and mount packets. Setters change the cached DataWatcher items
 * and flag them with a(true). updateMeta(false) then collects only the flagged items and clears
 * their flags, while updateMeta(true) resends every item. The display slot picks the pose key that
 * the rotation goes to and the equipment slot. Together with the small flag and the yaw byte, it
 * also picks the pivot offset added to location. createRealRenderer instead spawns a real armor
 * stand from the same state.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_1_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import net.minecraft.core.IRegistry;
import net.minecraft.core.Vector3f;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R1.util.CraftChatMessage;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class FakeArmorStand {
    @Getter
    private final int entityId;
    @Getter
    private final UUID uuid;
    @Getter
    private final Vector location = new Vector();
    /**
     * Holds the yaw in the byte form from TMath.rotToByte, paired with lastOffset, which stays
     * null until updateOffset first runs.
     */
    private byte lastYaw;
    private Vector lastOffset;
    @Getter
    private boolean isInvisible = false;
    @Getter
    private boolean isGlowing = false;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Optional<IChatBaseComponent>> customNameDataItem;
    private final DataWatcher.Item<Boolean> customNameVisibleDataItem;
    private boolean isCustomNameVisible = false;
    @Getter
    private boolean isSmall = false;
    private final DataWatcher.Item<Byte> standDataItem;
    /**
     * Null until setRotation is first called, while the pose item itself starts at 0, 0, 0.
     */
    @Getter
    private EulerAngle rotation;
    /**
     * Not final, because setDisplay replaces it: a DataWatcher item keeps the key it was built
     * with.
     */
    private DataWatcher.Item<Vector3f> rotationDataItem;

    @Getter
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.HEAD;

    public FakeArmorStand(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // setInvisible and setGlowing change bits of this byte in place through NMSUtils.setBit.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);
        // 0x10 is the marker flag
        standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 0x10);
        rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0, 0, 0));
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte byteYaw = TMath.rotToByte(yaw);
        // Must run before the writes below so that lastOffset is set. Unlike FakeAreaEffectCloud,
        // this class also writes the yaw byte into the packet.
        updateOffset(byteYaw);

        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(entityId);
        spawn.a(uuid);
        spawn.d(IRegistry.X.a(EntityTypes.d));
        spawn.writeDouble(location.getX() + lastOffset.getX());
        spawn.writeDouble(location.getY() + lastOffset.getY());
        spawn.writeDouble(location.getZ() + lastOffset.getZ());
        spawn.writeByte(0);
        spawn.writeByte(byteYaw);
        spawn.writeInt(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);

        return new PacketPlayOutSpawnEntity(spawn);
    }

    public PacketPlayOutEntityMetadata updateMeta(boolean isAll) {
        List<DataWatcher.Item<?>> list = packData(isAll);
        // Null means no item was flagged since the last update, so the caller has nothing to send.
        if (list.isEmpty())
            return null;

        PacketDataSerializer meta = NetworkUtils.createByteBuf();
        meta.d(entityId);
        DataWatcher.a(list, meta);

        return new PacketPlayOutEntityMetadata(meta);
    }

    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean force) {
        byte nYaw = TMath.rotToByte(yaw);
        // The pivot offset is recomputed along with the cached yaw byte.
        if (!force && lastYaw == nYaw)
            return null;

        // With force and an unchanged yaw byte, updateOffset keeps the cached offset, and only the
        // packet is rebuilt.
        updateOffset(nYaw);
        PacketDataSerializer rot = NetworkUtils.createByteBuf();
        rot.d(entityId);

        rot.writeByte(nYaw);
        rot.writeByte(0);
        rot.writeBoolean(false);

        return PacketPlayOutEntity.PacketPlayOutEntityLook.b(rot);
    }

    public PacketPlayOutEntityEquipment updateEquipment(ItemStack item) {
        PacketDataSerializer equip = NetworkUtils.createByteBuf();
        equip.d(entityId);

        // Equipment slot id: 0 main hand, 1 off hand, 5 head
        int i;
        switch (display) {
            case MAIN_HAND -> i = 0;
            case OFF_HAND -> i = 1;
            // HEAD and any other slot, ZERO included, map to 5.
            default -> i = 5;
        }
        equip.writeByte(i);
        // asNMSCopy works on a copy, so later changes to the Bukkit stack are not in this packet.
        equip.a(CraftItemStack.asNMSCopy(item));

        return new PacketPlayOutEntityEquipment(equip);
    }

    public PacketPlayOutMount addPassengers(Set<Entity> passengers) {
        PacketDataSerializer mount = NetworkUtils.createByteBuf();
        mount.d(entityId);
        // Writes the count before the ids, and the ids follow the set's iteration order.
        mount.d(passengers.size());
        for (Entity ent : passengers)
            mount.d(ent.getEntityId());

        return new PacketPlayOutMount(mount);
    }

    public void setInvisible(boolean flag) {
        // An unchanged flag returns early, so no item is flagged and updateMeta(false) sends
        // nothing for it.
        if (isInvisible == flag)
            return;

        isInvisible = flag;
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
        // Runs on every call with no equality check. When the component is null,
        // Optional.ofNullable stores an empty Optional.
        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(name);
        customNameDataItem.a(Optional.ofNullable(component));
        customNameDataItem.a(true);
    }

    public void setCustomNameVisible(boolean flag) {
        if (flag == isCustomNameVisible)
            return;

        isCustomNameVisible = flag;
        customNameVisibleDataItem.a(Boolean.valueOf(flag));
        customNameVisibleDataItem.a(true);
    }

    public void setSmall(boolean flag) {
        if (isSmall == flag)
            return;

        isSmall = flag;
        // Only refreshes an offset that already exists; before that, the first updateOffset from
        // spawn or updateYaw computes it.
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        NMSUtils.setBit(standDataItem, 0, flag);
        standDataItem.a(true);
    }

    public void setRotation(EulerAngle rotation) {
        // The first call compares against a null field, which equals never matches, so it always
        // proceeds.
        if (rotation.equals(this.rotation))
            return;

        this.rotation = rotation;
        rotationDataItem.a(NMSUtils.toNMS(rotation));
        rotationDataItem.a(true);
    }

    public void setDisplay(FakeEntity.DisplaySlot slot) {
        if (display == slot)
            return;

        display = slot;
        // Builds a new item under the new slot's pose key from the current rotation. This stand
        // sends no further updates for the previous slot's pose key.
        rotationDataItem = switch (slot) {
            case OFF_HAND -> new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, NMSUtils.toNMS(rotation));
            case MAIN_HAND -> new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, NMSUtils.toNMS(rotation));
            default -> new DataWatcher.Item<>(DataAccessors.HEAD_POSE, NMSUtils.toNMS(rotation));
        };
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        // Flags the new item so that the next updateMeta(false) sends the pose under its new key.
        rotationDataItem.a(true);
    }

    /**
     * Spawns a real server-side armor stand at the fake's current placement. lastOffset is set
     * only by updateOffset, so spawn or updateYaw must have run first.
     */
    public void createRealRenderer(World world, ItemStack itemStack) {
        WorldServer level = ((CraftWorld) world).getHandle();
        EntityArmorStand armorStand = new EntityArmorStand(EntityTypes.d, level);

        // Uses lastOffset and lastYaw as cached, so the real stand lands where the latest spawn or
        // updateYaw placed the fake.
        armorStand
                .e(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
        // The cached byte is turned back into degrees, so the real stand's yaw has the byte's
        // precision rather than that of the last float passed in.
        float degreeYaw = TMath.byteToRot(lastYaw);
        armorStand.o(degreeYaw);
        armorStand.m(degreeYaw);
        armorStand.l(degreeYaw);
        armorStand.t(true);
        armorStand.a(isSmall());
        armorStand.e(true);
        armorStand.j(true);
        armorStand.a(NMSUtils.toNMS(rotation));

        armorStand.setItemSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack), true);
        level.b(armorStand);
    }

    private List<DataWatcher.Item<?>> packData(boolean isAll) {
        // With isAll, all six items go out and their flags stay set, so the next updateMeta(false)
        // sends the flagged ones again.
        if (isAll)
            return List.of(commonDataItem, airTickDataItem, customNameDataItem, customNameVisibleDataItem, standDataItem,
                           rotationDataItem);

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
        // Queues the item when c() is true and then calls a(false), the reverse of the setters'
        // a(true), so each change is queued once.
        if (dataItem.c()) {
            list.add(dataItem);
            dataItem.a(false);
        }
    }

    private void updateOffset(byte yaw) {
        // Skips the work only when the yaw byte matches and an offset exists. lastYaw starts at 0,
        // so the null offset forces the first computation even for yaw 0.
        if (lastYaw == yaw && lastOffset != null)
            return;

        lastYaw = yaw;
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(yaw));
    }
}
