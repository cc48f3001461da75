/*
 * Builds raw packets for a client-only entity of type EntityTypes.c that shows an item for a model
 * bone. Each metadata field lives in its own DataWatcher.Item. Setters change an item, then flag
 * it with a(true), and updateMeta later sends either every item or just the flagged ones. Position
 * works as in FakeAreaEffectCloud: location plus a display-slot pivot offset cached per yaw byte.
 * The yaw byte is also sent as the entity's own rotation.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_18_R1.util.CraftChatMessage;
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
    private byte lastYaw;
    /**
     * Null until spawn or updateYaw runs; setSmall and setDisplay only refresh an existing offset.
     */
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

    @Getter
    private EulerAngle rotation;
    /**
     * Not final because setDisplay swaps it for an item at another pose index.
     */
    private DataWatcher.Item<Vector3f> rotationDataItem;

    @Getter
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.HEAD;

    public FakeArmorStand(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // common data
         commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);

        // air tick
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);

        // custom nameplate
        customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        // All items start from fixed values, so a first updateMeta(true) sends the full initial
        // state.
        customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);

        // stand data
        standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 0x10);

        // head position
        rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0, 0, 0));
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }
    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte byteYaw = TMath.rotToByte(yaw);
        updateOffset(byteYaw);
        PacketDataSerializer spawn = NetworkUtils.createByteBuf();
        spawn.d(entityId);
        spawn.a(uuid);
        spawn.d(IRegistry.Z.a(EntityTypes.c));
        spawn.writeDouble(location.getX() + lastOffset.getX());
        spawn.writeDouble(location.getY() + lastOffset.getY());
        spawn.writeDouble(location.getZ() + lastOffset.getZ());
        spawn.writeByte(0);
        // Unlike the cloud, this sends the yaw byte itself along with the offset that follows it.
        spawn.writeByte(byteYaw);
        spawn.writeInt(0);
        spawn.writeShort(0);
        spawn.writeShort(0);
        spawn.writeShort(0);

        return new PacketPlayOutSpawnEntity(spawn);
    }

    public PacketPlayOutEntityMetadata updateMeta(boolean isAll) {
        // With isAll true every item is sent, but no flag is cleared, so a later updateMeta(false)
        // sends the flagged items again.
        List<DataWatcher.Item<?>> dirty = packData(isAll);
        if (dirty.isEmpty())
            return null;

        PacketDataSerializer meta = NetworkUtils.createByteBuf();
        meta.d(entityId);
        DataWatcher.a(dirty, meta);

        return new PacketPlayOutEntityMetadata(meta);
    }

    // This is for updating yaw ONLY, if there's another packet that handles both position and yaw,
    // don't use this
    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean force) {
        // Goes through updateOffset, so lastOffset follows the new yaw. force resends even an
        // unchanged yaw.
        byte nYaw = TMath.rotToByte(yaw);
        // Compared as bytes, so yaw values that round to the same byte skip the packet unless
        // force is set.
        if (!force && lastYaw == nYaw)
            return null;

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
        int i = switch (display) {
            case MAIN_HAND -> 0;
            case OFF_HAND -> 1;
            // Any other slot, HEAD included, uses index 5, matching the rotation item chosen in
            // setDisplay.
            default -> 5;
        };
        equip.writeByte(i);
        equip.a(CraftItemStack.asNMSCopy(item));
        return new PacketPlayOutEntityEquipment(equip);
    }

    public PacketPlayOutMount addPassengers(Set<Entity> passengers) {
        PacketDataSerializer mount = NetworkUtils.createByteBuf();
        mount.d(entityId);
        // The count goes first, then one id per passenger in the set's iteration order.
        mount.d(passengers.size());
        for (Entity ent : passengers)
            mount.d(ent.getEntityId());
        return new PacketPlayOutMount(mount);
    }

    public void setInvisible(boolean flag) {
        if (isInvisible == flag)
            return;

        isInvisible = flag;
        // Flips bit 5 of the shared common byte; setGlowing uses bit 6 of the same item, so both
        // flags survive each other.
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
        // No return, direct set
        IChatBaseComponent component = CraftChatMessage.fromStringOrNull(name);
        // No equality check, so every call flags the name and resends it.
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
        // Recomputed at once because the offset depends on size; clients see the new spot only on
        // the next position packet.
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        // Bit 0 of the stand byte, alongside the 0x10 set at construction.
        NMSUtils.setBit(standDataItem, 0, flag);
        standDataItem.a(true);
    }

    public void setRotation(EulerAngle rotation) {
        // rotation starts null, and equals(null) is false, so the first call always applies.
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
        // The new item gets the current rotation, so the pose moves to the new slot's index; the
        // value last sent at the old index is not reset.
        rotationDataItem = switch (slot) {
            case MAIN_HAND -> new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, NMSUtils.toNMS(rotation));
            case OFF_HAND -> new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, NMSUtils.toNMS(rotation));
            default -> new DataWatcher.Item<>(DataAccessors.HEAD_POSE, NMSUtils.toNMS(rotation));
        };
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));

        // Flagged so that the next updateMeta(false) sends the pose under its new index.
        rotationDataItem.a(true);
    }

    // do NOT call this unless you know what you are doing, this creates an actual entity
    public void createRealRenderer(World world, ItemStack itemStack) {
        // Reads lastOffset, lastYaw and rotation, so spawn or updateYaw must have run first and a
        // rotation should be set.
        WorldServer level = ((CraftWorld) world).getHandle();
        EntityArmorStand armorStand = new EntityArmorStand(EntityTypes.c, level);
        // Placed at the same point the spawn packet used, with the cached yaw applied to the three
        // rotation setters below.
        armorStand.e(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
        armorStand.o(TMath.byteToRot(lastYaw));
        armorStand.m(TMath.byteToRot(lastYaw));
        armorStand.l(TMath.byteToRot(lastYaw));
        armorStand.t(true);
        armorStand.a(isSmall());
        armorStand.e(true);
        armorStand.j(true);
        armorStand.a(NMSUtils.toNMS(rotation));
        armorStand.setItemSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack), true);

        level.b(armorStand);
    }

    private List<DataWatcher.Item<?>> packData(boolean isAll) {
        // The full list is fixed in order and ignores flags.
        if (isAll)
            return List.of(
                    commonDataItem,
                    airTickDataItem,
                    customNameDataItem,
                    customNameVisibleDataItem,
                    standDataItem,
                    rotationDataItem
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

    /**
     * Adds an item only when c() is true and resets it with a(false), so each change goes out once
     * through updateMeta(false).
     */
    private void addDirtyData(List<DataWatcher.Item<?>> list, DataWatcher.Item<?> dataItem) {
        if (dataItem.c()) {
            list.add(dataItem);
            dataItem.a(false);
        }
    }

    /**
     * Cached by yaw byte; setSmall and setDisplay refresh the cached offset themselves.
     */
    private void updateOffset(byte yaw) {
        // Skips the pivot lookup when the yaw byte is unchanged; the null check forces the first
        // computation even at yaw 0.
        if (lastYaw == yaw && lastOffset != null)
            return;

        lastYaw = yaw;
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(yaw));
    }
}
