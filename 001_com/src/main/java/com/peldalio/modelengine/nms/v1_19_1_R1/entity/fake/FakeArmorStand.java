/*
 * Drives a client-only armor stand that shows an item and is positioned and posed entirely through
 * packets built on demand. Each setter changes a cached DataWatcher item and raises its flag with
 * a(true), and updateMeta later sends either all items or only the flagged ones. Position packets
 * add a pivot offset, cached per yaw byte, to location. spawn is expected before the update
 * methods and createRealRenderer, because they read lastOffset directly. The calibrated update
 * sends an interpolated position first and then, on the next unchanged call, the exact one.
 * createRealRenderer instead puts a real server entity with the same state into a world.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.ComponentUtil;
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
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.inventory.CraftItemStack;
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
    private Vector lastOffset;
    /**
     * Set when a calibrated update sends an interpolated position instead of the exact one. The
     * next calibrated call with the same location and yaw then sends one exact teleport and clears
     * it.
     */
    private boolean sendCancelPacket;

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
    /**
     * The stand byte starts at 16; setSmall toggles only bit 0 and leaves the other bits as they
     * are.
     */
    private final DataWatcher.Item<Byte> standDataItem;
    /**
     * Null until setRotation first runs, so that first call always fails the equals check and
     * stores the angle.
     */
    @Getter
    private Vector3f rotation;
    private DataWatcher.Item<Vector3f> rotationDataItem;

    @Getter
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;

    public FakeArmorStand(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);

        customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);

        standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 16);
        rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0, 0, 0));
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }

    public PacketPlayOutSpawnEntity spawn(float f) {
        byte rotation = TMath.rotToByte(f);
        updateOffset(rotation);

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(uuid);
        buf.d(IRegistry.X.a(EntityTypes.d));

        buf.writeDouble(location.getX() + lastOffset.getX());
        // No Y shift is applied here, unlike the cloud, and the second rotation byte carries the
        // yaw.
        buf.writeDouble(location.getY() + lastOffset.getY());
        buf.writeDouble(location.getZ() + lastOffset.getZ());

        buf.writeByte((byte) 0);
        buf.writeByte(rotation);

        buf.writeInt(0);
        buf.writeShort((short) 0);
        buf.writeShort((short) 0);
        buf.writeShort((short) 0);

        return new PacketPlayOutSpawnEntity(buf);
    }

    /**
     * With createNew every item is sent and the flags are left alone, so the next incremental call
     * still sends items flagged earlier. Without it only flagged items are sent and their flags
     * are cleared. The method returns null when nothing is flagged.
     */
    public PacketPlayOutEntityMetadata updateMeta(boolean createNew) {
        List<DataWatcher.Item<?>> data = packData(createNew);
        if (data.isEmpty()) {
            return null;
        }

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);

        DataWatcher.a(data, buf);
        return new PacketPlayOutEntityMetadata(buf);
    }

    public Packet<PacketListenerPlayOut> updatePosition(Vector vector) {
        return updatePosition(0, vector);
    }

    public Packet<PacketListenerPlayOut> updatePosition(float f, Vector vector) {
        byte rotation = TMath.rotToByte(f);
        // At the same location with a new yaw byte, the offset is recomputed first. If the offset
        // barely moves, a look packet is enough; otherwise the stand must be teleported to the new
        // pivot position.
        if (TMath.isSimilar(location, vector)) {
            if (lastYaw == rotation)
                return null;

            Vector oldOffset = lastOffset.clone();
            updateOffset(rotation);
            if (TMath.isSimilar(oldOffset, lastOffset)) {
                return createYawPacket(rotation);
            } else {
                return createTeleportPacket(location.getX() + lastOffset.getX(),
                        location.getY() + lastOffset.getY(),
                        location.getZ() + lastOffset.getZ(), lastYaw);
            }
        } else {
            // When the location changes, the stand is always teleported, using the refreshed
            // offset and the new yaw byte.
            if (lastYaw != rotation) {
                updateOffset(rotation);
            }
            location.zero().add(vector);
            return createTeleportPacket(location.getX() + lastOffset.getX(),
                    location.getY() + lastOffset.getY(),
                    location.getZ() + lastOffset.getZ(), rotation);
        }
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(Vector vector) {
        return updatePositionCalibrated(0, vector);
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(float f, Vector vector) {
        byte rotation = TMath.rotToByte(f);
        // An unchanged call sends nothing, unless an earlier interpolated packet is still waiting
        // for its exact correction.
        if (TMath.isSimilar(location, vector)) {
            if (lastYaw == rotation) {
                if (!sendCancelPacket)
                    return null;

                sendCancelPacket = false;
                return createTeleportPacket(location.getX() + lastOffset.getX(),
                        location.getY() + lastOffset.getY(),
                        location.getZ() + lastOffset.getZ(), lastYaw);
            }
            Vector oldOffset = lastOffset.clone();
            updateOffset(rotation);
            if (TMath.isSimilar(oldOffset, lastOffset)) {
                return createYawPacket(rotation);
            } else {
                sendCancelPacket = true;

                // The teleport goes to location plus TMath.lerp(oldOffset, lastOffset, 3), not to
                // the exact offset. That is why sendCancelPacket is raised, so a later unchanged
                // call sends the true position.
                Vector lerped = TMath.lerp(oldOffset, lastOffset, 3);
                return createTeleportPacket(location.getX() + lerped.getX(),
                        location.getY() + lerped.getY(),
                        location.getZ() + lerped.getZ(), lastYaw);
            }
        } else {
            // Extrapolate between the previous and the new absolute positions
            Vector oldOffset = new Vector(location.getX() + lastOffset.getX(),
                    location.getY() + lastOffset.getY(),
                    location.getZ() + lastOffset.getZ());

            if (lastYaw != rotation) {
                updateOffset(rotation);
            }
            location.zero().add(vector);
            Vector newOffset = new Vector(location.getX() + lastOffset.getX(),
                    location.getY() + lastOffset.getY(),
                    location.getZ() + lastOffset.getZ());

            // The position sent is TMath.lerp(old, new, 3) rather than the new absolute position,
            // so an exact correction is queued for the next unchanged call.
            sendCancelPacket = true;
            Vector lerped = TMath.lerp(oldOffset, newOffset, 3);
            return createTeleportPacket(lerped.getX(), lerped.getY(), lerped.getZ(), rotation);
        }
    }

    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z, byte rotation) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);

        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);

        // Writes the yaw byte first and a zero byte after it, the reverse of the rotation byte
        // order in spawn.
        buf.writeByte(rotation);
        buf.writeByte((byte) 0);

        buf.writeBoolean(false);

        return new PacketPlayOutEntityTeleport(buf);
    }

    /**
     * force resends the look packet even when the yaw byte is unchanged. lastYaw is updated
     * through updateOffset, so lastOffset follows the new yaw byte.
     */
    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float f, boolean force) {
        byte rotation = TMath.rotToByte(f);
        if (!force && lastYaw == rotation)
            return null;

        updateOffset(rotation);
        return createYawPacket(rotation);
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createYawPacket(byte rotation) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);

        buf.writeByte(rotation);
        buf.writeByte((byte) 0);

        buf.writeBoolean(false);
        return PacketPlayOutEntity.PacketPlayOutEntityLook.b(buf);
    }

    public PacketPlayOutEntityEquipment updateEquipment(ItemStack item) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);

        // Puts the item in the slot that matches the display: 0 for MAIN_HAND, 1 for OFF_HAND and
        // 5 otherwise, the same three-way split setDisplay uses for the pose item.
        int slot = switch (display) {
            case MAIN_HAND -> 0;
            case OFF_HAND -> 1;
            default -> 5;
        };
        buf.writeByte(slot);

        buf.a(CraftItemStack.asNMSCopy(item));
        return new PacketPlayOutEntityEquipment(buf);
    }

    public PacketPlayOutMount addPassengers(Set<Entity> passengers) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);

        // The mount body is the passenger count followed by each passenger's entity id; an empty
        // set sends a count of 0.
        buf.d(passengers.size());
        for (Entity entity : passengers) {
            buf.d(entity.getEntityId());
        }

        return new PacketPlayOutMount(buf);
    }

    public void setInvisible(boolean flag) {
        if (isInvisible == flag)
            return;

        isInvisible = flag;

        // Bit 5 of the common byte holds this flag and bit 6 holds the glowing flag. The early
        // return keeps an unchanged value from raising the item's flag.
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
        IChatMutableComponent text = IChatBaseComponent.ChatSerializer.a(ComponentUtil.getStringAsJson(name));

        // There is no equality check here, so every call raises the flag and the name is resent. A
        // null parse result becomes an empty Optional.
        customNameDataItem.a(Optional.ofNullable(text));
        customNameDataItem.a(true);
    }

    public void setCustomNameVisible(boolean flag) {
        if (flag == isCustomNameVisible)
            return;

        isCustomNameVisible = flag;

        customNameVisibleDataItem.a(flag);
        customNameVisibleDataItem.a(true);
    }

    public void setSmall(boolean isSmall) {
        if (this.isSmall == isSmall)
            return;

        this.isSmall = isSmall;
        // The pivot offset depends on the size, so the cached offset is refreshed together with
        // bit 0.
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(this.isSmall, TMath.byteToRot(lastYaw));
        NMSUtils.setBit(standDataItem, 0, isSmall);
        standDataItem.a(true);
    }

    public void setRotation(EulerAngle angle) {
        Vector3f vec = NMSUtils.toNMS(angle);
        if (vec.equals(rotation))
            return;

        rotation = vec;
        rotationDataItem.a(vec);
        rotationDataItem.a(true);
    }

    public void setDisplay(FakeEntity.DisplaySlot slot) {
        if (display == slot)
            return;

        display = slot;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));

        // The pose moves to a different accessor for each slot: the item is rebuilt with the
        // current rotation and flagged, so the next updateMeta sends it under the new slot's pose.
        rotationDataItem = switch (slot) {
            case MAIN_HAND -> new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, rotation);
            case OFF_HAND -> new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, rotation);
            default -> new DataWatcher.Item<>(DataAccessors.HEAD_POSE, rotation);
        };
        rotationDataItem.a(true);
    }

    public void createRealRenderer(World world, ItemStack item) {
        WorldServer handle = ((CraftWorld) world).getHandle();
        // Unlike the packet methods, this creates a server-side armor stand at location plus the
        // cached offset. It is given the cached yaw, size, rotation and item, then added to the
        // world through handle.b.
        EntityArmorStand serverStand = new EntityArmorStand(EntityTypes.d, handle);

        serverStand.e(location.getX() + lastOffset.getX(),
                location.getY() + lastOffset.getY(),
                location.getZ() + lastOffset.getZ());
        serverStand.o(TMath.byteToRot(lastYaw));
        serverStand.m(TMath.byteToRot(lastYaw));
        serverStand.l(TMath.byteToRot(lastYaw));

        serverStand.t(true);

        serverStand.a(isSmall());
        serverStand.e(true);
        serverStand.j(true);

        serverStand.a(rotation);
        serverStand.setItemSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item), true);

        handle.b(serverStand);
    }

    private List<DataWatcher.Item<?>> packData(boolean createNew) {
        if (createNew) {
            // A full snapshot for a newly spawned viewer, sent in a fixed order whether or not
            // each item is flagged.
            return List.of(
                    commonDataItem,
                    airTickDataItem,

                    customNameDataItem,
                    customNameVisibleDataItem,

                    standDataItem,
                    rotationDataItem
            );
        } else {
            List<DataWatcher.Item<?>> data = new ArrayList<>();
            addDirtyData(data, commonDataItem);
            addDirtyData(data, airTickDataItem);

            addDirtyData(data, customNameDataItem);
            addDirtyData(data, customNameVisibleDataItem);

            addDirtyData(data, standDataItem);
            addDirtyData(data, rotationDataItem);
            return data;
        }
    }

    private void addDirtyData(List<DataWatcher.Item<?>> data, DataWatcher.Item<?> item) {
        // Adds the item only when c() is true and resets it with a(false), so each change is sent
        // once by the incremental path.
        if (item.c()) {
            data.add(item);
            item.a(false);
        }
    }

    /**
     * Recomputes the offset only when the yaw byte changes or none is cached, which is the same
     * rule the cloud uses.
     */
    private void updateOffset(byte yaw) {
        if (lastYaw == yaw && lastOffset != null)
            return;

        lastYaw = yaw;
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(yaw));
    }
}
