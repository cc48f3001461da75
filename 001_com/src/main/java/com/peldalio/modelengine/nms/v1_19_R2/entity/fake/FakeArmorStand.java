/*
 * Builds the raw packets that show and move a client-only armor stand, and can also place a real
 * server armor stand with the same pose. Position, yaw and display slot feed a cached pivot
 * offset, which spawn must fill before the position methods use it. The setters change watched
 * data items and mark them, and updateMeta later sends either the marked items or all of them.
 * updatePositionCalibrated sends moves in two steps, using sendCancelPacket to send the exact
 * final position on the call after a move. setDisplay also decides which pose accessor the
 * rotation is sent under and which equipment slot updateEquipment uses.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.ComponentUtil;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_R2.NMSUtils;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Vector3f;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.IChatMutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketListenerPlayOut;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

@SuppressWarnings("deprecation")
public class FakeArmorStand {

    private final int entityId;
    private final UUID uuid;

    private final Vector location = new Vector();
    private byte lastYaw;
    private Vector lastOffset;
    /**
     * Set after updatePositionCalibrated sends an in-between position. The next call that finds
     * nothing changed clears it and sends the exact position.
     */
    private boolean sendCancelPacket;

    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Optional<IChatBaseComponent>> customNameDataItem;
    private final DataWatcher.Item<Boolean> customNameVisibleDataItem;
    private boolean isCustomNameVisible = false;
    private boolean isSmall = false;
    private final DataWatcher.Item<Byte> standDataItem;
    /**
     * rotation stays null until setRotation runs. rotationDataItem is not final because setDisplay
     * rebuilds it under a different accessor.
     */
    private Vector3f rotation;
    private DataWatcher.Item<Vector3f> rotationDataItem;

    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;

    public FakeArmorStand(double x, double y, double z) {
        // Basic
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // Data
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        // Starts the air tick value at Integer.MAX_VALUE.
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);
        // The stand data starts as 0x10. Bit 0 of it is toggled later by setSmall.
        standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 0x10);
        rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0, 0, 0));
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }

    /**
     * Fills lastOffset first, which the position methods and createRealRenderer then rely on. The
     * yaw byte goes in the second rotation byte, and velocity is zero.
     */
    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte lookDir = TMath.rotToByte(yaw);
        updateOffset(lookDir);

        PacketDataSerializer buffer = NetworkUtils.createByteBuf();
        buffer.d(entityId);
        buffer.a(uuid);
        buffer.d(BuiltInRegistries.h.a(EntityTypes.d));
        buffer.writeDouble(location.getX() + lastOffset.getX());
        buffer.writeDouble(location.getY() + lastOffset.getY());
        buffer.writeDouble(location.getZ() + lastOffset.getZ());
        buffer.writeByte(0);
        buffer.writeByte(lookDir);
        buffer.writeInt(0);
        buffer.writeShort(0);
        buffer.writeShort(0);
        buffer.writeShort(0);
        return new PacketPlayOutSpawnEntity(buffer);
    }

    /**
     * With forceUpdate, all six items are sent. Otherwise only marked items are sent, and their
     * marks are cleared. Returns null when nothing is marked.
     */
    public PacketPlayOutEntityMetadata updateMeta(boolean forceUpdate) {
        List<DataWatcher.Item<?>> dirty = packData(forceUpdate);
        if (dirty.isEmpty())
            return null;

        PacketDataSerializer buffer = NetworkUtils.createByteBuf();
        buffer.d(entityId);
        NetworkUtils.pack(dirty, buffer);
        return new PacketPlayOutEntityMetadata(buffer);
    }

    public Packet<PacketListenerPlayOut> updatePosition(Vector vector) {
        return updatePosition(0f, vector);
    }

    /**
     * There are three outcomes. An unchanged position and yaw byte returns null. An unchanged
     * position with a new yaw sends a look-only packet if the pivot offset did not move, and
     * otherwise a teleport to the shifted point. A new position always teleports. The clone
     * requires lastOffset to be set, as spawn does.
     */
    public Packet<PacketListenerPlayOut> updatePosition(float yaw, Vector vector) {
        byte lookDir = TMath.rotToByte(yaw);

        if (TMath.isSimilar(location, vector)) {
            if (lastYaw == lookDir)
                return null;

            Vector lastOffsetCopy = lastOffset.clone();
            updateOffset(lookDir);

            if (TMath.isSimilar(lastOffsetCopy, lastOffset))
                return createYawPacket(lookDir);
            else
                return createTeleportPacket(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ(), lastYaw);
        } else {
            if (lastYaw != lookDir) updateOffset(lookDir);

            location.zero().add(vector);
            return createTeleportPacket(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ(), lookDir);
        }
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(Vector vector) {
        return updatePositionCalibrated(0f, vector);
    }

    /**
     * A move or offset shift sends a point from TMath.lerp between the old and new absolute
     * positions, with argument 3, and sets sendCancelPacket. On the next call where neither
     * position nor yaw changed, the exact target is sent once. After that, null is returned.
     */
    public Packet<PacketListenerPlayOut> updatePositionCalibrated(float yaw, Vector vector) {
        byte lookDir = TMath.rotToByte(yaw);

        if (TMath.isSimilar(location, vector)) {
            if (lastYaw == lookDir) {
                if (!sendCancelPacket)
                    return null;

                sendCancelPacket = false;
                return createTeleportPacket(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ(), lastYaw);
            } else {
                Vector lastOffsetCopy = lastOffset.clone();
                updateOffset(lookDir);

                if (TMath.isSimilar(lastOffsetCopy, lastOffset)) {
                    return createYawPacket(lookDir);
                } else {
                    sendCancelPacket = true;
                    Vector mid = TMath.lerp(lastOffsetCopy, lastOffset, 3);
                    // lastYaw here already equals lookDir, because updateOffset stored it just
                    // before.
                    return createTeleportPacket(location.getX() + mid.getX(), location.getY() + mid.getY(), location.getZ() + mid.getZ(), lastYaw);
                }
            }
        } else {
            // Captures the old absolute position before the location and offset are overwritten,
            // so the lerp has a start point.
            Vector lastOffsetCopy = new Vector(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());

            if (lastYaw != lookDir) updateOffset(lookDir);

            location.zero().add(vector);
            Vector current = new Vector(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());

            sendCancelPacket = true;
            Vector mid = TMath.lerp(lastOffsetCopy, current, 3);
            return createTeleportPacket(mid.getX(), mid.getY(), mid.getZ(), lookDir);
        }
    }

    /**
     * Writes yaw, then a zero byte, then false for the last field.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z, byte lookDir) {
        PacketDataSerializer buffer = NetworkUtils.createByteBuf();
        buffer.d(entityId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeByte(lookDir);
        buffer.writeByte(0);
        buffer.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(buffer);
    }

    /**
     * forceUpdate only skips the equality check. updateOffset still keeps a cached offset for the
     * same yaw byte.
     */
    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean forceUpdate) {
        byte lookDir = TMath.rotToByte(yaw);
        if (!forceUpdate && lastYaw == lookDir)
            return null;

        updateOffset(lookDir);
        return createYawPacket(lookDir);
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createYawPacket(byte lookDir) {
        PacketDataSerializer buffer = NetworkUtils.createByteBuf();
        buffer.d(entityId);
        buffer.writeByte(lookDir);
        buffer.writeByte(0);
        buffer.writeBoolean(false);
        return PacketPlayOutEntity.PacketPlayOutEntityLook.b(buffer);
    }

    public PacketPlayOutEntityEquipment updateEquipment(ItemStack item) {
        PacketDataSerializer buffer = NetworkUtils.createByteBuf();
        buffer.d(entityId);
        // The slot byte is 0 for MAIN_HAND, 1 for OFF_HAND and 5 for every other slot, in step
        // with the pose accessor chosen in setDisplay.
        buffer.writeByte(switch (display) {
            case MAIN_HAND -> 0;
            case OFF_HAND -> 1;
            default -> 5;
        });
        buffer.a(CraftItemStack.asNMSCopy(item));
        return new PacketPlayOutEntityEquipment(buffer);
    }

    public PacketPlayOutMount addPassengers(Set<Entity> passengers) {
        PacketDataSerializer buffer = NetworkUtils.createByteBuf();
        buffer.d(entityId);
        // Writes the passenger count first, then each entity id in the set's iteration order.
        buffer.d(passengers.size());
        for (Entity entity : passengers) {
            buffer.d(entity.getEntityId());
        }
        return new PacketPlayOutMount(buffer);
    }

    /**
     * Toggles bit 5 of the common data byte. Marking the item means the next non-forced updateMeta
     * includes it.
     */
    public void setInvisible(boolean invisible) {
        if (isInvisible == invisible)
            return;

        isInvisible = invisible;
        NMSUtils.setBit(commonDataItem, 5, invisible);
        commonDataItem.a(true);
    }

    private boolean isInvisible = false;

    private boolean isGlowing = false;
    /**
     * Bit 6 of the same byte, set and marked the same way as in setInvisible.
     */
    public void setGlowing(boolean glowing) {
        if (isGlowing == glowing)
            return;

        isGlowing = glowing;
        NMSUtils.setBit(commonDataItem, 6, glowing);
        commonDataItem.a(true);
    }

    /**
     * There is no equality check here, so every call marks the name for sending, even when the
     * text is the same.
     */
    public void setCustomName(String text) {
        IChatMutableComponent name = IChatBaseComponent.ChatSerializer.a(ComponentUtil.getStringAsJson(text));
        customNameDataItem.a(Optional.ofNullable(name));
        customNameDataItem.a(true);
    }
    public void setCustomNameVisible(boolean visible) {
        if (visible == isCustomNameVisible)
            return;

        isCustomNameVisible = visible;
        customNameVisibleDataItem.a(visible);
        customNameVisibleDataItem.a(true);
    }

    /**
     * Size changes the pivot, so an existing offset is recomputed, and bit 0 of the stand data is
     * updated.
     */
    public void setSmall(boolean small) {
        if (isSmall == small)
            return;

        isSmall = small;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        NMSUtils.setBit(standDataItem, 0, small);
        standDataItem.a(true);
    }

    /**
     * A rotation equal to the stored one is ignored, so the item is not marked again.
     */
    public void setRotation(EulerAngle angle) {
        Vector3f rot = NMSUtils.toNMS(angle);
        if (rot.equals(rotation))
            return;

        rotation = rot;
        rotationDataItem.a(rotation);
        rotationDataItem.a(true);
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        if (this.display == display)
            return;

        this.display = display;
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        // Rebuilds the rotation item under the main-arm, off-arm or head pose accessor, carrying
        // the current rotation, and marks it so the next updateMeta sends the pose under the new
        // accessor.
        rotationDataItem = switch (display) {
            case MAIN_HAND -> new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, rotation);
            case OFF_HAND -> new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, rotation);
            default -> new DataWatcher.Item<>(DataAccessors.HEAD_POSE, rotation);
        };
        rotationDataItem.a(true);
    }

    /**
     * Adds a real armor stand to the world at the current offset position. It copies the yaw into
     * three rotation setters, the size and the rotation, and puts the item in slot f. lastOffset
     * must already be set.
     */
    public void createRealRenderer(World world, ItemStack item) {
        WorldServer server = ((CraftWorld) world).getHandle();
        EntityArmorStand stand = new EntityArmorStand(EntityTypes.d, server);
        stand.f(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
        stand.p(TMath.byteToRot(lastYaw));
        stand.m(TMath.byteToRot(lastYaw));
        stand.l(TMath.byteToRot(lastYaw));
        stand.t(true);
        stand.a(isSmall());
        stand.e(true);
        stand.j(true);
        stand.a(rotation);

        stand.setItemSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item), true);

        server.b(stand);
    }

    /**
     * pack true returns every item without touching their marks. pack false collects only the
     * marked ones.
     */
    private List<DataWatcher.Item<?>> packData(boolean pack) {
        if (pack) {
            return List.of(commonDataItem, airTickDataItem, customNameDataItem, customNameVisibleDataItem, standDataItem, rotationDataItem);
        } else {
            List<DataWatcher.Item<?>> list = new ArrayList<>();
            addDirtyData(list, commonDataItem);
            addDirtyData(list, airTickDataItem);
            addDirtyData(list, customNameDataItem);
            addDirtyData(list, customNameVisibleDataItem);
            addDirtyData(list, standDataItem);
            addDirtyData(list, rotationDataItem);
            return list;
        }
    }

    /**
     * Within this class, a(true) marks an item and c() reads that mark. a(false) clears it, so
     * each change is sent once.
     */
    private void addDirtyData(List<DataWatcher.Item<?>> list, DataWatcher.Item<?> dataItem) {
        if (dataItem.c()) {
            list.add(dataItem);
            dataItem.a(false);
        }
    }

    /**
     * The cache is reused when the yaw byte matches and an offset already exists.
     */
    private void updateOffset(byte yaw) {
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
    public boolean isInvisible() {
        return isInvisible;
    }
    public boolean isGlowing() {
        return isGlowing;
    }
    public boolean isSmall() {
        return isSmall;
    }
    public Vector3f getRotation() {
        return rotation;
    }
    public FakeEntity.DisplaySlot getDisplay() {
        return display;
    }
}
