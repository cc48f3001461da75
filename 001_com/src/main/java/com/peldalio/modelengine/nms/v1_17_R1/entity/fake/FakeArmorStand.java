/*
 * Packet-only armor stand that shows a model item. It builds spawn, metadata, teleport, look,
 * equipment and mount packets for clients, and can also place a real server-side stand. Positions
 * sent are the base location plus a pivot offset from the display slot and size at the byte-packed
 * yaw. updateOffset caches that offset and first sets it from spawn, so spawn is expected before
 * the position update methods and createRealRenderer. Setters mark metadata items as changed.
 * updateMeta then sends only those items and clears their marks, unless forceAll is set.
 * updatePositionCalibrated sends an intermediate position, then the exact one on the next
 * unchanged call.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.ComponentUtil;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_17_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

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
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class FakeArmorStand {
    private final int entityId;
    private final UUID uuid;
    private final Vector location = new Vector();
    private byte lastYaw;
    private Vector lastOffset;
    /**
     * Set when a calibrated update sent only an intermediate position, so the next unchanged call
     * still owes the exact one.
     */
    private boolean sendCancelPacket;
    private boolean isInvisible = false;
    private boolean isGlowing = false;
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Optional<IChatBaseComponent>> customNameDataItem;
    private final DataWatcher.Item<Boolean> customNameVisibleDataItem;
    private boolean isCustomNameVisible = false;
    private boolean isSmall = false;
    private final DataWatcher.Item<Byte> standDataItem;
    private Vector3f rotation;
    /**
     * Not final because setDisplay swaps it for the pose accessor that matches the slot.
     */
    private DataWatcher.Item<Vector3f> rotationDataItem;
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;


    public FakeArmorStand(double x, double y, double z) {
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);
        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        this.airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        this.customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        this.customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);
        // 16 sets bit 4 of the stand flags; setSmall toggles bit 0 of the same byte.
        this.standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 16);
        this.rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0f, 0f, 0f));
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0f);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte byteYaw = TMath.rotToByte(yaw);
        updateOffset(byteYaw);

        PacketDataSerializer serializer = NetworkUtils.createByteBuf();

        serializer.d(entityId);
        serializer.a(uuid);
        serializer.d(IRegistry.Y.getId(EntityTypes.c));
        serializer.writeDouble(location.getX() + lastOffset.getX());
        serializer.writeDouble(location.getY() + lastOffset.getY());
        serializer.writeDouble(location.getZ() + lastOffset.getZ());
        serializer.writeByte(0); // pitch
        // Unlike the area effect cloud, the stand's spawn packet carries the real yaw byte.
        serializer.writeByte(byteYaw); // yaw
        serializer.writeInt(0); // data
        serializer.writeShort((short) 0);
        serializer.writeShort((short) 0);
        serializer.writeShort((short) 0);

        return new PacketPlayOutSpawnEntity(serializer);
    }

    public PacketPlayOutEntityMetadata updateMeta(boolean forceAll) {
        List<DataWatcher.Item<?>> data;
        // Returns null when no item is marked and forceAll is false, so callers must check before
        // sending.
        if (!(data = packData(forceAll)).isEmpty()) {
            PacketDataSerializer serializer = NetworkUtils.createByteBuf();

            serializer.d(entityId);
            DataWatcher.a(data, serializer);

            return new PacketPlayOutEntityMetadata(serializer);
        } else return null;
    }

    public Packet<PacketListenerPlayOut> updatePosition(Vector vector) {
        return updatePosition(0f, vector);
    }

    public Packet<PacketListenerPlayOut> updatePosition(float yaw, Vector vector) {
        byte byteYaw = TMath.rotToByte(yaw);
        // Same location: an unchanged yaw sends nothing; a new yaw whose offset barely moves needs
        // only a look packet; otherwise the stand teleports to location plus the new offset.
        if (TMath.isSimilar(location, vector)) {
            if (lastYaw == byteYaw) 
                return null;

            // A copy of the old offset is kept so it can be compared with the one updateOffset
            // puts in its place.
            Vector old = lastOffset.clone();
            updateOffset(byteYaw);
            if (TMath.isSimilar(old, lastOffset)) 
                return createYawPacket(byteYaw);

            return createTeleportPacket(
                    location.getX() + lastOffset.getX(),
                    location.getY() + lastOffset.getY(),
                    location.getZ() + lastOffset.getZ(),
                    lastYaw);
        }
        
        // For a new location the offset is recomputed only when the yaw changed, then the stand
        // teleports to the new absolute position.
        if (lastYaw != byteYaw)
            updateOffset(byteYaw);

        // zero().add copies the caller's vector into the stored location rather than keeping the
        // reference.
        location.zero().add(vector);
        return createTeleportPacket(
                location.getX() + lastOffset.getX(),
                location.getY() + lastOffset.getY(),
                location.getZ() + lastOffset.getZ(),
                byteYaw);
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(Vector vector) {
        return updatePositionCalibrated(0f, vector);
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(float yaw, Vector vector) {
        byte byteYaw = TMath.rotToByte(yaw);
        if (TMath.isSimilar(location, vector)) {
            if (lastYaw == byteYaw) {
                // Nothing changed and no exact position is owed, so nothing is sent; if one is
                // owed, it is sent once and the flag is cleared.
                if (!sendCancelPacket)
                    return null;

                sendCancelPacket = false;
                return createTeleportPacket(
                        location.getX() + lastOffset.getX(),
                        location.getY() + lastOffset.getY(),
                        location.getZ() + lastOffset.getZ(),
                        lastYaw);
            }

            Vector old = lastOffset.clone();
            updateOffset(byteYaw);
            if (TMath.isSimilar(old, lastOffset))
                return createYawPacket(byteYaw);

            sendCancelPacket = true;
            // An offset change at a fixed location is split the same way: first a point from
            // TMath.lerp between the old and new offsets, and the exact position follows on the
            // next unchanged call.
            Vector intermediate = TMath.lerp(old, lastOffset, 3);
            return createTeleportPacket(
                    location.getX() + intermediate.getX(),
                    location.getY() + intermediate.getY(),
                    location.getZ() + intermediate.getZ(),
                    lastYaw);
        } else {
            // The old absolute position is captured before location and offset are replaced, so
            // the interpolation can start from it.
            Vector start = new Vector(
                    location.getX() + lastOffset.getX(),
                    location.getY() + lastOffset.getY(),
                    location.getZ() + lastOffset.getZ());

            if (lastYaw != byteYaw)
                updateOffset(byteYaw);

            location.zero().add(vector);
            Vector end = new Vector(
                    location.getX() + lastOffset.getX(),
                    location.getY() + lastOffset.getY(),
                    location.getZ() + lastOffset.getZ());

            // The stand is sent to a TMath.lerp point between the old and new absolute positions;
            // the flag makes the next unchanged call finish at the exact end point.
            sendCancelPacket = true;
            Vector intermediate = TMath.lerp(start, end, 3);
            return createTeleportPacket(
                    intermediate.getX(),
                    intermediate.getY(),
                    intermediate.getZ(),
                    byteYaw);
        }
    }

    /**
     * Fields go in the order x, y, z, yaw byte, pitch 0, then false.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z, byte yaw) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();

        serializer.d(entityId);
        serializer.writeDouble(x);
        serializer.writeDouble(y);
        serializer.writeDouble(z);
        serializer.writeByte(yaw); // yaw
        serializer.writeByte(0); // pitch
        serializer.writeBoolean(false);

        return new PacketPlayOutEntityTeleport(serializer);
    }

    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean flag) {
        byte byteYaw = TMath.rotToByte(yaw);
        // flag forces a packet even when the yaw is unchanged. lastYaw is stored through
        // updateOffset, so lastOffset follows the new yaw byte.
        if (flag || lastYaw != byteYaw) {
            updateOffset(byteYaw);

            return createYawPacket(byteYaw);
        } else return null;
    }

    /**
     * The look packet carries the yaw byte, pitch 0 and false, and is built through the static b
     * factory.
     */
    private PacketPlayOutEntity.PacketPlayOutEntityLook createYawPacket(byte yaw) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();

        serializer.d(entityId);
        serializer.writeByte(yaw);
        serializer.writeByte(0);
        serializer.writeBoolean(false);

        return PacketPlayOutEntity.PacketPlayOutEntityLook.b(serializer);
    }

    public PacketPlayOutEntityEquipment updateEquipment(ItemStack itemStack) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();

        serializer.d(entityId);
        // The equipment slot follows the display slot: each hand uses its own slot, and any other
        // slot uses 5, matching the head pose item that setDisplay picks in that case.
        int slot = switch (display) {
            case MAIN_HAND -> 0;
            case OFF_HAND -> 1;
            default -> 5;
        };
        serializer.writeByte(slot);
        // asNMSCopy converts a copy, so later edits to itemStack reach clients only through
        // another call.
        serializer.a(CraftItemStack.asNMSCopy(itemStack));

        return new PacketPlayOutEntityEquipment(serializer);
    }

    public PacketPlayOutMount addPassengers(Set<Entity> passengers) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();

        serializer.d(entityId);
        // Writes the passenger count, then each entity id in the set's iteration order; an empty
        // set writes a count of 0.
        serializer.d(passengers.size());
        for (Entity passenger : passengers)
            serializer.d(passenger.getEntityId());

        return new PacketPlayOutMount(serializer);
    }

    public void setInvisible(boolean invisible) {
        // An unchanged value returns before marking, so updateMeta does not resend the common byte
        // for it.
        if (isInvisible == invisible)
            return;

        isInvisible = invisible;
        NMSUtils.setBit(commonDataItem, 5, invisible);
        // a(true) marks the item so that the packData pass picks it up on the next updateMeta.
        commonDataItem.a(true);
    }

    public void setGlowing(boolean glowing) {
        if (isGlowing == glowing)
            return;

        isGlowing = glowing;
        NMSUtils.setBit(commonDataItem, 6, glowing);
        commonDataItem.a(true);
    }

    public void setCustomName(String text) {
        // There is no equality check here, so every call marks the name for resending, even for
        // the same text.
        IChatMutableComponent component = IChatBaseComponent.ChatSerializer.a(ComponentUtil.getStringAsJson(text));
        customNameDataItem.a(Optional.ofNullable(component));
        customNameDataItem.a(true);
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        if (customNameVisible == isCustomNameVisible)
            return;

        isCustomNameVisible = customNameVisible;
        customNameVisibleDataItem.a(Boolean.valueOf(customNameVisible));
        customNameVisibleDataItem.a(true);
    }

    public void setSmall(boolean small) {
        if (isSmall == small)
            return;

        isSmall = small;
        // Size changes the pivot, so an existing offset is recomputed at the stored yaw before the
        // flag bit is set.
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        NMSUtils.setBit(standDataItem, 0, small);
        standDataItem.a(true);
    }

    public void setRotation(EulerAngle rotation) {
        Vector3f vector3f = NMSUtils.toNMS(rotation);
        // rotation is null until the first call, so the first pose always differs and is stored.
        if (vector3f.equals(this.rotation))
            return;

        this.rotation = vector3f;
        rotationDataItem.a(vector3f);
        rotationDataItem.a(true);
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        if (this.display == display)
            return;

        this.display = display;
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        // The pose item is replaced by one for the slot's pose, carrying the current rotation, and
        // marked so that the next updateMeta sends it.
        rotationDataItem = switch (display) {
            case MAIN_HAND -> new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, rotation);
            case OFF_HAND -> new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, rotation);
            default -> new DataWatcher.Item<>(DataAccessors.HEAD_POSE, rotation);
        };
        rotationDataItem.a(true);
    }

    /**
     * Adds a real marker stand to the world at the same absolute position, yaw, size and pose. It
     * is a separate entity with its own id, not this packet stand. It reads lastOffset, so an
     * earlier spawn or update is needed.
     */
    public void createRealRenderer(World world, ItemStack itemStack) {
        WorldServer worldServer = ((CraftWorld) world).getHandle();

        EntityArmorStand stand = new EntityArmorStand(EntityTypes.c, worldServer);
        stand.setPosition(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
        stand.setYRot(TMath.byteToRot(lastYaw));
        stand.m(TMath.byteToRot(lastYaw));
        stand.setHeadRotation(TMath.byteToRot(lastYaw));
        stand.setMarker(true);
        stand.setSmall(isSmall());
        stand.setNoGravity(true);
        stand.setInvisible(true);
        stand.setHeadPose(rotation);
        stand.setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack));
        worldServer.addEntity(stand);
    }

    private List<DataWatcher.Item<?>> packData(boolean forceAll) {
        // forceAll returns all six items without reading or clearing their marks.
        if (forceAll)
            return List.of(commonDataItem, airTickDataItem, customNameDataItem, customNameVisibleDataItem, standDataItem, rotationDataItem);

        else {
            // Items are added in a fixed order, and each marked one has its mark cleared as it is
            // taken.
            List<DataWatcher.Item<?>> items = new ArrayList<>();
            addDirtyData(items, commonDataItem);
            addDirtyData(items, airTickDataItem);
            addDirtyData(items, customNameDataItem);
            addDirtyData(items, customNameVisibleDataItem);
            addDirtyData(items, standDataItem);
            addDirtyData(items, rotationDataItem);

            return items;
        }
    }

    private void addDirtyData(List<DataWatcher.Item<?>> items, DataWatcher.Item<?> item) {
        if (item.c()) {
            items.add(item);
            item.a(false);
        }
    }

    private void updateOffset(byte yaw) {
        // The null check forces the first computation even when the yaw byte equals lastYaw's
        // default of 0.
        if (lastYaw == yaw && lastOffset != null)
            return;

        lastYaw = yaw;
        // The offset is cached per byte yaw; getPivotOffset gets it back in degrees.
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(yaw));
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * The stored vector is returned directly, so changing it moves the stand's base position
     * without any packet being built.
     */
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
