/*
 * Builds spawn, metadata, teleport or look, equipment and mount packets for an armor stand that
 * exists only on clients. The sent position is location plus a pivot offset from the display slot,
 * small flag and byte yaw, cached with lastYaw by updateOffset. Setters change DataWatcher items
 * and mark them dirty; updateMeta sends only the dirty ones and clears them, or all six when
 * forced. updatePositionCalibrated first sends an in-between point and, on the next call with
 * nothing changed, the exact one. createRealRenderer instead builds a server-side EntityArmorStand
 * with the same placement and pose.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.ComponentUtil;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_R3.NMSUtils;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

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
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class FakeArmorStand {

    private final int entityId;
    private final UUID uuid;
    private final Vector location = new Vector();
    /**
     * lastYaw is the byte yaw lastOffset was computed for; lastOffset is null until updateOffset
     * first runs, and updatePosition and createRealRenderer read it without a null check, so spawn
     * or updateYaw must come first.
     */
    private byte lastYaw;
    private Vector lastOffset;
    /**
     * Set when updatePositionCalibrated sends an in-between point; the next call with unchanged
     * location and yaw then sends the exact point and clears it.
     */
    private boolean sendCancelPacket;

    // region metadata
    @Getter
    private boolean isInvisible = false;
    @Getter
    private boolean isGlowing = false;
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;

    private final DataWatcher.Item<Optional<IChatBaseComponent>> customNameDataItem;
    private final DataWatcher.Item<Boolean> customNameVisibleDataItem;
    /**
     * Mirrors customNameVisibleDataItem so setCustomNameVisible can skip unchanged values.
     */
    private boolean isCustomNameVisible = false;

    @Getter
    private boolean isSmall = false;

    private final DataWatcher.Item<Byte> standDataItem;

    /**
     * rotation stays null until setRotation runs, although the pose item starts at (0, 0, 0);
     * setDisplay and createRealRenderer use this field, not the item's value.
     */
    @Getter
    private Vector3f rotation;
    /**
     * Not final, because setDisplay replaces it with an item for the main-arm, off-arm or head
     * pose accessor.
     */
    private DataWatcher.Item<Vector3f> rotationDataItem;
    // endregion

    @Getter
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;

    public FakeArmorStand(double x, double y, double z) {
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();

        this.location.setX(x).setY(y).setZ(z);

        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        this.airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);

        this.customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        this.customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);

        // Stand flags start with bit 4 (0x10) set; setSmall toggles bit 0 of the same byte.
        this.standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 0x10);

        this.rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0, 0, 0));
    }

    public void setLocation(double x, double y, double z) {
        this.location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }
    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte b = TMath.rotToByte(yaw);
        updateOffset(b);

        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        byteBuf.a(uuid);
        byteBuf.d(BuiltInRegistries.h.a(EntityTypes.d));
        byteBuf.writeDouble(location.getX() + lastOffset.getX());
        byteBuf.writeDouble(location.getY() + lastOffset.getY());
        byteBuf.writeDouble(location.getZ() + lastOffset.getZ());
        byteBuf.writeByte(0);
        // Unlike the cloud, the second rotation byte carries the yaw b.
        byteBuf.writeByte(b);
        byteBuf.writeInt(0);
        byteBuf.writeShort(0);
        byteBuf.writeShort(0);
        byteBuf.writeShort(0);

        return new PacketPlayOutSpawnEntity(byteBuf);
    }

    public PacketPlayOutEntityMetadata updateMeta(boolean forcePackData) {
        List<DataWatcher.Item<?>> items = packData(forcePackData);
        // Null when no item is dirty and nothing is forced, so callers skip sending.
        if (items.isEmpty())
            return null;

        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        NetworkUtils.pack(items, byteBuf);
        return new PacketPlayOutEntityMetadata(byteBuf);
    }

    public Packet<PacketListenerPlayOut> updatePosition(Vector vector) {
        return updatePosition(0, vector);
    }

    public Packet<PacketListenerPlayOut> updatePosition(float yaw, Vector vector) {
        byte b = TMath.rotToByte(yaw);
        if (TMath.isSimilar(location, vector)) {
            if (lastYaw == b)
                return null;

            // if the only thing that changed is the rotation we don't need to calibrate position
            // we can optimize it by only sending the yaw update
            Vector oldOffset = lastOffset.clone();
            updateOffset(b);

            // If the new yaw leaves the pivot offset unchanged, a look packet suffices. Otherwise
            // the pivot moved with the yaw, so a teleport to location plus the new offset is sent
            // with lastYaw, which updateOffset just set to b.
            if (TMath.isSimilar(oldOffset, lastOffset)) {
                return createYawPacket(b);
            }

            return createTeleportPacket(
                    location.getX() + lastOffset.getX(),
                    location.getY() + lastOffset.getY(),
                    location.getZ() + lastOffset.getZ(),
                    lastYaw
            );
        }

        // The offset is refreshed for the new yaw before location is replaced, and the teleport
        // carries b.
        if (lastYaw != b)
            updateOffset(b);
        location.zero().add(vector);

        return createTeleportPacket(
                location.getX() + lastOffset.getX(),
                location.getY() + lastOffset.getY(),
                location.getZ() + lastOffset.getZ(),
                b
        );
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(Vector vector) {
        return updatePositionCalibrated(0, vector);
    }

    // send extra packet to calibrate the position that has been moved
    public Packet<PacketListenerPlayOut> updatePositionCalibrated(float yaw, Vector vector) {
        byte b = TMath.rotToByte(yaw);
        if (TMath.isSimilar(location, vector)) {
            if (lastYaw == b) {
                // Nothing moved and no in-between point is pending, so no packet is sent.
                if (!sendCancelPacket)
                    return null;

                sendCancelPacket = false;
                return createTeleportPacket(
                        location.getX() + lastOffset.getX(),
                        location.getY() + lastOffset.getY(),
                        location.getZ() + lastOffset.getZ(),
                        lastYaw
                );
            }

            // if the only thing that changed is the rotation we don't need to calibrate position
            // we can optimize it by only sending the yaw update
            Vector oldOffset = lastOffset.clone();
            updateOffset(b);

            if (TMath.isSimilar(oldOffset, lastOffset)) {
                return createYawPacket(b);
            }

            sendCancelPacket = true;
            // Only the offset changed. The teleport goes to location plus TMath.lerp(oldOffset,
            // lastOffset, 3), and sendCancelPacket makes the next unchanged call send the exact
            // offset.
            Vector lerp = TMath.lerp(oldOffset, lastOffset, 3);
            return createTeleportPacket(
                    location.getX() + lerp.getX(),
                    location.getY() + lerp.getY(),
                    location.getZ() + lerp.getZ(),
                    lastYaw
            );
        }

        // oldPos is the exact point for the old location and offset, captured before either
        // changes, so the lerp runs from it to newPos.
        Vector oldPos = new Vector(
                location.getX() + lastOffset.getX(),
                location.getY() + lastOffset.getY(),
                location.getZ() + lastOffset.getZ()
        );
        if (lastYaw != b)
            updateOffset(b);
        location.zero().add(vector);
        Vector newPos = new Vector(
                location.getX() + lastOffset.getX(),
                location.getY() + lastOffset.getY(),
                location.getZ() + lastOffset.getZ()
        );

        // The same in-between step as above; a later unchanged call sends newPos itself, while a
        // further move first starts a new step from the exact old point.
        sendCancelPacket = true;
        Vector lerp = TMath.lerp(oldPos, newPos, 3);
        return createTeleportPacket(lerp.getX(), lerp.getY(), lerp.getZ(), b);
    }

    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z, byte yaw) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        byteBuf.writeDouble(x);
        byteBuf.writeDouble(y);
        byteBuf.writeDouble(z);
        byteBuf.writeByte(yaw);
        byteBuf.writeByte(0);
        byteBuf.writeBoolean(false);

        return new PacketPlayOutEntityTeleport(byteBuf);
    }

    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean force) {
        byte b = TMath.rotToByte(yaw);
        // force sends the look packet even when the byte yaw matches; the offset is refreshed
        // here, but no teleport is sent for it.
        if (!force && lastYaw == b)
            return null;

        updateOffset(b);
        return createYawPacket(b);
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createYawPacket(byte b) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        byteBuf.writeByte(b);
        byteBuf.writeByte(0);
        byteBuf.writeBoolean(false);

        return PacketPlayOutEntity.PacketPlayOutEntityLook.b(byteBuf);
    }

    public PacketPlayOutEntityEquipment updateEquipment(ItemStack itemStack) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        // The slot byte follows the display: MAIN_HAND writes 0, OFF_HAND 1 and any other slot 5,
        // the same three-way split setDisplay uses for the pose accessor.
        serializer.writeByte(switch (display) {
            case MAIN_HAND -> 0;
            case OFF_HAND -> 1;
            default -> 5;
        });
        serializer.a(CraftItemStack.asNMSCopy(itemStack));
        return new PacketPlayOutEntityEquipment(serializer);
    }

    public PacketPlayOutMount addPassengers(Set<Entity> passengers) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(entityId);
        // The passenger count is written before the ids, which follow in the set's iteration
        // order.
        byteBuf.d(passengers.size());
        for (Entity entity : passengers) {
            byteBuf.d(entity.getEntityId());
        }

        return new PacketPlayOutMount(byteBuf);
    }

    /**
     * Each of these setters returns early on an unchanged value so nothing is marked dirty.
     * Otherwise it flips its bit in the common byte (bit 5 here, bit 6 for glowing) and calls
     * a(true) so the next updateMeta includes it.
     */
    public void setInvisible(boolean b) {
        if (isInvisible == b)
            return;
        isInvisible = b;
        NMSUtils.setBit(commonDataItem, 5, b);
        commonDataItem.a(true);
    }

    public void setGlowing(boolean b) {
        if (isGlowing == b)
            return;
        isGlowing = b;
        NMSUtils.setBit(commonDataItem, 6, b);
        commonDataItem.a(true);
    }

    public void setCustomName(String s) {
        // No equality check, so every call marks the name dirty again. The string is turned into
        // JSON and parsed into a component, and a null result becomes an empty Optional.
        IChatMutableComponent customName = IChatBaseComponent.ChatSerializer.a(ComponentUtil.getStringAsJson(s));
        customNameDataItem.a(Optional.ofNullable(customName));
        customNameDataItem.a(true);
    }

    public void setCustomNameVisible(boolean b) {
        if (b == isCustomNameVisible)
            return;
        isCustomNameVisible = b;
        customNameVisibleDataItem.a(b);
        customNameVisibleDataItem.a(true);
    }

    public void setSmall(boolean b) {
        if (this.isSmall == b)
            return;
        this.isSmall = b;
        // The pivot offset depends on the small flag, so a cached offset is recomputed at once;
        // the stand byte change goes out with the next updateMeta.
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        NMSUtils.setBit(standDataItem, 0, b);
        standDataItem.a(true);
    }

    public void setRotation(EulerAngle eulerAngle) {
        Vector3f vec = NMSUtils.toNMS(eulerAngle);
        // vec is compared by equals with the last value, so while rotation is null the first call
        // always proceeds.
        if (vec.equals(rotation))
            return;
        rotation = vec;

        rotationDataItem.a(vec);
        rotationDataItem.a(true);
    }

    public void setDisplay(FakeEntity.DisplaySlot displaySlot) {
        if (this.display == displaySlot)
            return;
        this.display = displaySlot;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));

        // A fresh item is built for the slot's pose accessor with the current rotation and marked
        // dirty, so the next updateMeta sends that pose under the new accessor.
        rotationDataItem = switch (displaySlot) {
            case MAIN_HAND -> new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, rotation);
            case OFF_HAND -> new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, rotation);
            default -> new DataWatcher.Item<>(DataAccessors.HEAD_POSE, rotation);
        };
        rotationDataItem.a(true);
    }

    public void createRealRenderer(World world, ItemStack itemStack) {
        WorldServer level = ((CraftWorld)world).getHandle();
        EntityArmorStand armorStand = new EntityArmorStand(EntityTypes.d, level);
        // The real stand uses the same placement as the packets: location plus lastOffset, with
        // the yaw decoded from lastYaw. The item always goes into EnumItemSlot.f, whatever the
        // display slot.
        armorStand.e(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
        float yawDegrees = TMath.byteToRot(lastYaw);
        armorStand.f(yawDegrees);
        armorStand.s(yawDegrees);
        armorStand.r(yawDegrees);
        armorStand.u(true);
        armorStand.t(isSmall());
        armorStand.e(true);
        armorStand.j(true);
        armorStand.a(rotation);
        armorStand.setItemSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack), true);

        level.b(armorStand);
    }

    private List<DataWatcher.Item<?>> packData(boolean forcePack) {
        // A forced pack lists all six items and leaves their dirty flags as they are. For example,
        // after only setGlowing and setRotation, an unforced pack returns commonDataItem then
        // rotationDataItem and clears both.
        if (forcePack) {
            return List.of(
                    commonDataItem,
                    airTickDataItem,
                    customNameDataItem,
                    customNameVisibleDataItem,
                    standDataItem,
                    rotationDataItem
            );
        }

        List<DataWatcher.Item<?>> items = new ArrayList<>();
        addDirtyData(items, commonDataItem);
        addDirtyData(items, airTickDataItem);
        addDirtyData(items, customNameDataItem);
        addDirtyData(items, customNameVisibleDataItem);
        addDirtyData(items, standDataItem);
        addDirtyData(items, rotationDataItem);

        return items;
    }

    private void addDirtyData(List<DataWatcher.Item<?>> items, DataWatcher.Item<?> item) {
        // c() reads the flag that the setters' a(true) sets; a(false) clears it so the item is not
        // sent again until it changes.
        if (!item.c())
            return;

        items.add(item);
        item.a(false);
    }

    private void updateOffset(byte b) {
        if (lastYaw == b && lastOffset != null)
            return;
        lastYaw = b;
        // Here the cached offset is recomputed only when the yaw byte changes or on first use.
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(b));
    }

    public int getEntityId() {
        return this.entityId;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    /**
     * Returns the live field, not a copy, and updatePosition compares against it.
     */
    public Vector getLocation() {
        return this.location;
    }
}
