/*
 * Stands in for an entity of type EntityTypes.d that exists only in hand-written packets, and can
 * also create a real server entity that copies its state. Setters change cached DataWatcher items
 * and call a(true) on them, and updateMeta later sends just those items and clears them, or sends
 * every item on reset. Sent positions are the stored location plus a pivot offset chosen by
 * display slot, small flag and yaw byte, cached by updateOffset. spawn must come before position
 * updates and createRealRenderer, which read lastOffset without a null check. The calibrated
 * update first sends an interpolated point, then the exact one on the next unchanged call.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.ComponentUtil;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

import net.minecraft.core.Vector3f;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.chat.IChatBaseComponent;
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
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class FakeArmorStand {

    @Getter private final int entityId;
    @Getter private final UUID uuid;
    @Getter private final Vector location = new Vector();
    private byte lastYaw;
    private Vector lastOffset;
    /**
     * Set after a calibrated update sends an interpolated point, and cleared when the following
     * unchanged call sends the exact position.
     */
    private boolean sendCancelPacket;

    @Getter private boolean isInvisible = false;
    @Getter private boolean isGlowing = false;
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Optional<IChatBaseComponent>> customNameDataItem;
    private final DataWatcher.Item<Boolean> customNameVisibleDataItem;
    private boolean isCustomNameVisible = false;
    @Getter private boolean isSmall = false;
    private final DataWatcher.Item<Byte> standDataItem;
    // Pose rotation (x, y, z)
    @Getter private Vector3f rotation;
    /**
     * Not final because setDisplay swaps it for an item under the pose accessor of the new slot,
     * and packData reads whichever item is current.
     */
    private DataWatcher.Item<Vector3f> rotationDataItem;
    @Getter private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;

    public FakeArmorStand(double x, double y, double z) {
        // Create entityId, uuid, and location
        AtomicInteger entityCounter = ModelEngineAPI.getEntityHandler().getEntityCounter();
        // Each instance takes the next value of the shared atomic counter.
        this.entityId = entityCounter.incrementAndGet();
        this.uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        // Common flags: none set by default
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        // Remaining air tick
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        // Custom name
        customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        // Custom name visible: false by default
        customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);
        // Armor stand data: has marker
        standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 0x10);
        // Rotation: 0, 0, 0 by default
        rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0, 0, 0));
    }

    /**
     * Sends nothing, so the next updatePosition to this same point finds no change.
     */
    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte byteYaw = TMath.rotToByte(yaw);
        updateOffset(byteYaw);

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(uuid);
        buf.d(BuiltInRegistries.h.a(EntityTypes.d));
        buf.writeDouble(location.getX() + lastOffset.getX());
        // Unlike the cloud, no Y shift is applied and the real yaw byte is sent.
        buf.writeDouble(location.getY() + lastOffset.getY());
        buf.writeDouble(location.getZ() + lastOffset.getZ());
        buf.writeByte((byte) 0); // Pitch
        buf.writeByte(byteYaw); // Yaw
        buf.writeInt(0);
        buf.writeShort(0);
        buf.writeShort(0);
        buf.writeShort(0);
        return new PacketPlayOutSpawnEntity(buf);
    }

    public PacketPlayOutEntityMetadata updateMeta(boolean reset) {
        List<DataWatcher.Item<?>> pack = packData(reset);
        // This can only happen without reset, and callers must treat null as nothing to send.
        if(pack.isEmpty())
            return null;

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        NetworkUtils.pack(pack, buf);
        return new PacketPlayOutEntityMetadata(buf);
    }

    public Packet<PacketListenerPlayOut> updatePosition(Vector location) {
        return updatePosition(0, location);
    }

    public Packet<PacketListenerPlayOut> updatePosition(float yaw, Vector globalLocation) {
        byte byteYaw = TMath.rotToByte(yaw);
        // At the same location an equal yaw byte sends nothing. A new yaw byte recomputes the
        // offset, then sends just a look packet when the offset stays the same, or a teleport
        // carrying the new offset otherwise.
        if (TMath.isSimilar(location, globalLocation)) {
            if (lastYaw == byteYaw) {
                return null;
            }

            // The copy keeps the old offset for the comparison after updateOffset replaces
            // lastOffset.
            Vector lastLocation = lastOffset.clone();
            updateOffset(byteYaw);
            if(TMath.isSimilar(lastLocation, lastOffset)) {
                return createYawPacket(byteYaw);
            }
            // lastYaw equals byteYaw here, since updateOffset has just stored it.
            return createTeleportPacket(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ(), lastYaw);
        }
        // The teleport already carries the yaw, so a move with a turn needs no separate look
        // packet.
        if(lastYaw != byteYaw) {
            updateOffset(byteYaw);
        }
        // Copies the components instead of keeping the caller's Vector.
        location.zero().add(globalLocation);
        return createTeleportPacket(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ(), byteYaw);
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(Vector location) {
        return updatePositionCalibrated(0, location);
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(float yaw, Vector globalLocation) {
        byte byteYaw = TMath.rotToByte(yaw);
        if (TMath.isSimilar(location, globalLocation)) {
            if (lastYaw == byteYaw) {
                // The first unchanged call after an interpolated step sends the exact position so
                // clients settle on it, and later unchanged calls return null.
                if(sendCancelPacket) {
                    sendCancelPacket = false;
                    return createTeleportPacket(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ(), lastYaw);
                }
                return null;
            }

            Vector lastLocation = lastOffset.clone();
            updateOffset(byteYaw);
            if(TMath.isSimilar(lastLocation, lastOffset)) {
                return createYawPacket(byteYaw);
            }
            sendCancelPacket = true;
            // Clients get the point TMath.lerp gives for the old and new offsets with argument 3,
            // not the new offset itself, and sendCancelPacket makes the next unchanged call send
            // the exact one.
            Vector lerp = TMath.lerp(lastLocation, lastOffset, 3);
            return createTeleportPacket(location.getX() + lerp.getX(), location.getY() + lerp.getY(), location.getZ() + lerp.getZ(), lastYaw);
        }

        // This is the position sent before this move, captured before the offset and location
        // change.
        Vector lastLocation = new Vector(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
        if(lastYaw != byteYaw) {
            updateOffset(byteYaw);
        }
        location.zero().add(globalLocation);
        Vector currentLocation = new Vector(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
        sendCancelPacket = true;
        Vector lerp = TMath.lerp(lastLocation, currentLocation, 3);
        return createTeleportPacket(lerp.getX(), lerp.getY(), lerp.getZ(), byteYaw);
    }

    /**
     * Yaw is written before pitch here, while spawn writes pitch first.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z, byte yaw) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeByte(yaw); // Yaw
        buf.writeByte((byte) 0); // Pitch
        buf.writeBoolean(false); // On ground
        return new PacketPlayOutEntityTeleport(buf);
    }

    /**
     * This records the yaw byte through updateOffset, so the pivot offset follows it.
     */
    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean force) {
        byte byteYaw = TMath.rotToByte(yaw);
        // With force, the packet is built even for an unchanged byte, and updateOffset then keeps
        // the cached offset if one exists.
        if(!force && lastYaw == byteYaw) {
            return null;
        }
        updateOffset(byteYaw);
        return createYawPacket(byteYaw);
    }

    /**
     * Carries no position, so a changed pivot offset needs a teleport to reach clients.
     */
    private PacketPlayOutEntity.PacketPlayOutEntityLook createYawPacket(byte byteYaw) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.writeByte(byteYaw);
        buf.writeByte((byte) 0); // Pitch
        buf.writeBoolean(false); // On ground
        return PacketPlayOutEntity.PacketPlayOutEntityLook.b(buf);
    }

    public PacketPlayOutEntityEquipment updateEquipment(ItemStack item) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        // The slot byte is chosen by the same three-way split as the pose accessor in setDisplay:
        // MAIN_HAND, OFF_HAND, and every other slot.
        buf.writeByte(switch (display) {
            case MAIN_HAND -> 0;
            case OFF_HAND -> 1;
            default -> 5;
        });
        buf.a(CraftItemStack.asNMSCopy(item));
        return new PacketPlayOutEntityEquipment(buf);
    }

    /**
     * Writes the count first, then each passenger id in the Set's iteration order.
     */
    public PacketPlayOutMount addPassengers(Set<Entity> passengers) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.d(passengers.size());
        for(Entity passenger : passengers)
            buf.d(passenger.getEntityId());
        return new PacketPlayOutMount(buf);
    }

    public void setInvisible(boolean invisible) {
        // Returning early leaves the item unmarked, so updateMeta does not resend an unchanged
        // value. The other boolean setters work the same way.
        if(this.isInvisible == invisible)
            return;
        this.isInvisible = invisible;

        // Bit 5 here and bit 6 in setGlowing share one byte item, so both flags go out together in
        // one value.
        NMSUtils.setBit(commonDataItem, 5, invisible);
        commonDataItem.a(true);
    }

    public void setGlowing(boolean glowing) {
        if(this.isGlowing == glowing)
            return;
        this.isGlowing = glowing;

        NMSUtils.setBit(commonDataItem, 6, glowing);
        commonDataItem.a(true);
    }

    public void setCustomName(String name) {
        // There is no equality check, so every call marks the item, even with the same name.
        Optional<IChatBaseComponent> optional = Optional.ofNullable(IChatBaseComponent.ChatSerializer.a(ComponentUtil.getStringAsJson(name)));
        customNameDataItem.a(optional);
        customNameDataItem.a(true);
    }

    public void setCustomNameVisible(boolean visible) {
        if(this.isCustomNameVisible == visible)
            return;
        this.isCustomNameVisible = visible;

        customNameVisibleDataItem.a(Boolean.valueOf(visible));
        customNameVisibleDataItem.a(true);
    }

    public void setSmall(boolean small) {
        if(this.isSmall == small)
            return;
        this.isSmall = small;
        // Only the cache is refreshed. An unchanged location and yaw in updatePosition still
        // returns null, so the new offset goes out with the next move or turn.
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(this.isSmall, TMath.byteToRot(lastYaw));

        // Only bit 0 changes, and the other bits of the 0x10 start value stay as they are.
        NMSUtils.setBit(standDataItem, 0, small);
        standDataItem.a(true);
    }

    public void setRotation(EulerAngle rot) {
        Vector3f vec = NMSUtils.toNMS(rot);
        if(vec.equals(rotation)) {
            return;
        }

        rotation = vec;
        rotationDataItem.a(vec);
        rotationDataItem.a(true);
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        if(this.display == display)
            return;

        this.display = display;
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(this.isSmall, TMath.byteToRot(lastYaw));
        // The pose item is replaced, not updated, so the rotation is sent under the accessor for
        // the new slot, and marking it makes the next updateMeta include it.
        this.rotationDataItem = switch (display) {
            case MAIN_HAND -> new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, rotation);
            case OFF_HAND -> new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, rotation);
            default -> new DataWatcher.Item<>(DataAccessors.HEAD_POSE, rotation);
        };
        rotationDataItem.a(true);
    }

    /**
     * Builds the entity from this fake's current position, yaw, small flag, rotation and the given
     * item, then hands it to serverLevel.b.
     */
    public void createRealRenderer(World world, ItemStack item) {
        WorldServer serverLevel = ((CraftWorld)world).getHandle();
        EntityArmorStand entity = new EntityArmorStand(EntityTypes.d, serverLevel);
        entity.e(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
        // Angles come from the cached byte, so they are the byte-rounded yaw, not the last float
        // passed in.
        float yawDegrees = TMath.byteToRot(this.lastYaw);
        entity.a_(yawDegrees);
        entity.o(yawDegrees);
        entity.n(yawDegrees);
        entity.u(true);
        entity.t(isSmall());
        entity.e(true);
        entity.j(true);
        entity.a(rotation);
        entity.setItemSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item), true);

        serverLevel.b(entity);
    }

    private List<DataWatcher.Item<?>> packData(boolean reset) {
        // Reset returns every item and leaves their marks alone, so a later non-reset call may
        // still resend the marked ones.
        if(reset) {
            return List.of(commonDataItem, airTickDataItem, customNameDataItem, customNameVisibleDataItem, standDataItem, rotationDataItem);
        }
        List<DataWatcher.Item<?>> packed = new ArrayList<>();
        addDirtyData(packed, commonDataItem);
        addDirtyData(packed, airTickDataItem);
        addDirtyData(packed, customNameDataItem);
        addDirtyData(packed, customNameVisibleDataItem);
        addDirtyData(packed, standDataItem);
        addDirtyData(packed, rotationDataItem);
        return packed;
    }

    private void addDirtyData(List<DataWatcher.Item<?>> packed, DataWatcher.Item<?> data) {
        // Takes the item only when c() is true, then calls a(false), the counterpart of the
        // setters' a(true), so each change is taken once.
        if(data.c()) {
            packed.add(data);
            data.a(false);
        }
    }

    /**
     * The offset is cached by yaw byte; getPivotOffset gets it back in degrees.
     */
    private void updateOffset(byte yaw) {
        if(lastYaw == yaw && lastOffset != null)
            return;
        lastYaw = yaw;
        lastOffset = display.getPivotOffset(this.isSmall, TMath.byteToRot(yaw));
    }

}
