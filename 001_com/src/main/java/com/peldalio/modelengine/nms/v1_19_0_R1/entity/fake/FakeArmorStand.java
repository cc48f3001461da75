/*
 * Builds the packets for an armor stand (registry type EntityTypes.d) that exists only in the
 * packets built here, and can also place a real one in the world. Position packets send the stored
 * location plus a pivot offset chosen by display slot, size and yaw byte. They return null, a
 * look-only packet or a teleport, depending on what changed. Setters keep one DataWatcher item per
 * tracked value and flag it with a(true), and updateMeta collects the flagged items. A call that
 * runs updateOffset, such as spawn, must come before the position methods and createRealRenderer,
 * because they read lastOffset.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.ComponentUtil;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_0_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;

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
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.inventory.CraftItemStack;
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
     * Set after updatePositionCalibrated sends an interpolated teleport. The next call with
     * unchanged location and yaw then sends the exact position once and clears the flag.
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
    /**
     * Last value given to setRotation; null until setRotation is first called.
     */
    private Vector3f rotation;
    /**
     * Not final: setDisplay swaps it for an item on the pose accessor that matches the slot.
     */
    private DataWatcher.Item<Vector3f> rotationDataItem;
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;

    /**
     * The location is stored raw; the pivot offset is added only when packets are built.
     */
    public FakeArmorStand(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);

        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);
        // 0x10 is bit 4 of the stand byte; setSmall toggles bit 0.
        standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 0x10);
        rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0f, 0f, 0f));
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0f);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte newYaw = TMath.rotToByte(yaw);
        updateOffset(newYaw);

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(uuid);
        buf.d(IRegistry.X.a(EntityTypes.d));
        buf.writeDouble(location.getX() + lastOffset.getX());
        buf.writeDouble(location.getY() + lastOffset.getY());
        buf.writeDouble(location.getZ() + lastOffset.getZ());
        buf.writeByte(0);
        // The yaw byte is written into the packet as well as choosing the offset.
        buf.writeByte(newYaw);
        buf.writeInt(0);
        buf.writeShort(0);
        buf.writeShort(0);
        buf.writeShort(0);
        return new PacketPlayOutSpawnEntity(buf);
    }

    /**
     * Despite its name, removeUnchanged = true sends all six items and leaves their flags alone.
     * false sends only flagged items and clears those flags. Null means there is nothing to send.
     */
    public PacketPlayOutEntityMetadata updateMeta(boolean removeUnchanged) {
        List<DataWatcher.Item<?>> dirty = packData(removeUnchanged);
        if (dirty.isEmpty()) {
            return null;
        }
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        DataWatcher.a(dirty, buf);
        return new PacketPlayOutEntityMetadata(buf);
    }

    public Packet<PacketListenerPlayOut> updatePosition(Vector location) {
        return updatePosition(0f, location);
    }

    public Packet<PacketListenerPlayOut> updatePosition(float yaw, Vector location) {
        byte newYaw = TMath.rotToByte(yaw);

        // At the same spot, the same yaw byte gives null. A new yaw whose offset stays similar
        // needs only a look packet. Otherwise the pivot moved, and a teleport to location plus new
        // offset is sent. lastOffset.clone() requires an earlier updateOffset.
        if (TMath.isSimilar(this.location, location)) {
            if (lastYaw == newYaw) {
                return null;
            }
            Vector oldOffset = lastOffset.clone();
            updateOffset(newYaw);

            if (TMath.isSimilar(oldOffset, lastOffset)) {
                return createYawPacket(newYaw);
            } else {
                return createTeleportPacket(
                        this.location.getX() + lastOffset.getX(),
                        this.location.getY() + lastOffset.getY(),
                        this.location.getZ() + lastOffset.getZ(),
                        lastYaw
                );
            }
        }
        // updateOffset is skipped when the yaw byte is unchanged, so lastOffset must already exist
        // here.
        if (lastYaw != newYaw) {
            updateOffset(newYaw);
        }

        this.location.zero().add(location);
        return createTeleportPacket(
                this.location.getX() + lastOffset.getX(),
                this.location.getY() + lastOffset.getY(),
                this.location.getZ() + lastOffset.getZ(),
                newYaw
        );
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(Vector location) {
        return updatePositionCalibrated(0f, location);
    }

    /**
     * Works like updatePosition, but a move is sent as a teleport to TMath.lerp(old, new, 3) of
     * the shown positions. sendCancelPacket then makes the next unchanged call send the exact
     * target. Example: an entity that moves once gets the interpolated teleport on that tick and
     * the exact one on the next tick; after that, calls return null.
     */
    public Packet<PacketListenerPlayOut> updatePositionCalibrated(float yaw, Vector location) {
        byte newYaw = TMath.rotToByte(yaw);

        if (TMath.isSimilar(this.location, location)) {
            if (lastYaw == newYaw) {
                if (!sendCancelPacket) {
                    return null;
                }
                // Cleared before returning, so the exact correction is sent only once.
                sendCancelPacket = false;
                return createTeleportPacket(
                        this.location.getX() + lastOffset.getX(),
                        this.location.getY() + lastOffset.getY(),
                        this.location.getZ() + lastOffset.getZ(),
                        lastYaw
                );
            }
            Vector oldOffset = lastOffset.clone();
            updateOffset(newYaw);

            if (TMath.isSimilar(oldOffset, lastOffset)) {
                return createYawPacket(newYaw);
            } else {
                sendCancelPacket = true;
                return createTeleportPacket(
                        this.location.getX() + TMath.lerp(oldOffset, lastOffset, 3).getX(),
                        this.location.getY() + TMath.lerp(oldOffset, lastOffset, 3).getY(),
                        this.location.getZ() + TMath.lerp(oldOffset, lastOffset, 3).getZ(),
                        lastYaw
                );
            }
        }
        // Captured before location and offset change; computing it afterwards would interpolate
        // between two equal points.
        Vector oldLocation = new Vector(
                this.location.getX() + lastOffset.getX(),
                this.location.getY() + lastOffset.getY(),
                this.location.getZ() + lastOffset.getZ()
        );
        if (lastYaw != newYaw) {
            updateOffset(newYaw);
        }

        this.location.zero().add(location);
        Vector newLocation = new Vector(
                this.location.getX() + lastOffset.getX(),
                this.location.getY() + lastOffset.getY(),
                this.location.getZ() + lastOffset.getZ()
        );
        sendCancelPacket = true;
        Vector lerpLocation = TMath.lerp(oldLocation, newLocation, 3);
        return createTeleportPacket(
                lerpLocation.getX(),
                lerpLocation.getY(),
                lerpLocation.getZ(),
                newYaw
        );
    }

    /**
     * Writes the id, x, y, z, the given yaw byte, a second byte of 0 and a false flag.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z, byte yaw) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeByte(yaw);
        buf.writeByte(0);
        buf.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(buf);
    }

    /**
     * Updates lastYaw through updateOffset, so lastOffset follows the new yaw byte.
     */
    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean force) {
        byte newYaw = TMath.rotToByte(yaw);
        // force = true returns a packet even when the yaw byte is unchanged.
        if (!force && lastYaw == newYaw) {
            return null;
        }
        updateOffset(newYaw);
        return createYawPacket(newYaw);
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createYawPacket(byte yaw) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.writeByte(yaw);
        buf.writeByte(0);
        buf.writeBoolean(false);
        // Look packets are built through the static factory b from the same buffer layout.
        return PacketPlayOutEntity.PacketPlayOutEntityLook.b(buf);
    }

    public PacketPlayOutEntityEquipment updateEquipment(ItemStack itemStack) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        // MAIN_HAND writes slot byte 0, OFF_HAND writes 1, and every other display slot writes 5.
        int slot = switch (display) {
            case MAIN_HAND -> 0;
            case OFF_HAND -> 1;
            default -> 5;
        };
        buf.writeByte(slot);
        // asNMSCopy turns the Bukkit stack into the server item written to the packet.
        buf.a(CraftItemStack.asNMSCopy(itemStack));
        return new PacketPlayOutEntityEquipment(buf);
    }

    public PacketPlayOutMount addPassengers(Set<Entity> passengers) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        // The count is written before the ids, and each id comes from a Bukkit entity.
        buf.d(passengers.size());
        for (Entity entity : passengers) {
            buf.d(entity.getEntityId());
        }
        return new PacketPlayOutMount(buf);
    }

    public void setInvisible(boolean invisible) {
        // Unchanged values return early, so the item stays unflagged and updateMeta(false) can
        // return null.
        if (isInvisible == invisible) {
            return;
        }
        isInvisible = invisible;
        // Bit 5 of the common byte holds invisibility; setGlowing uses bit 6.
        NMSUtils.setBit(commonDataItem, 5, invisible);
        commonDataItem.a(true);
    }

    public void setGlowing(boolean glowing) {
        if (isGlowing == glowing) {
            return;
        }
        isGlowing = glowing;
        NMSUtils.setBit(commonDataItem, 6, glowing);
        commonDataItem.a(true);
    }

    public void setCustomName(String name) {
        // Unlike the other setters there is no equality check: every call flags the name item,
        // even for the same text.
        IChatMutableComponent component = IChatBaseComponent.ChatSerializer.a(ComponentUtil.getStringAsJson(name));
        customNameDataItem.a(Optional.ofNullable(component));
        customNameDataItem.a(true);
    }

    public void setCustomNameVisible(boolean visible) {
        if (visible == isCustomNameVisible) {
            return;
        }
        isCustomNameVisible = visible;
        customNameVisibleDataItem.a(visible);
        customNameVisibleDataItem.a(true);
    }

    public void setSmall(boolean small) {
        if (isSmall == small) {
            return;
        }
        isSmall = small;
        // The pivot offset depends on size, so a cached offset is recomputed at the current yaw
        // byte.
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        NMSUtils.setBit(standDataItem, 0, small);
        standDataItem.a(true);
    }

    public void setRotation(EulerAngle angle) {
        Vector3f vec = NMSUtils.toNMS(angle);
        // Equal rotations return early, leaving the pose item unflagged.
        if (vec.equals(rotation)) {
            return;
        }
        rotation = vec;
        rotationDataItem.a(vec);
        rotationDataItem.a(true);
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        if (this.display == display) {
            return;
        }
        this.display = display;
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        // Switching slots moves the current rotation to the pose accessor for that slot. MAIN_HAND
        // and OFF_HAND use the arm poses, and any other slot uses the head pose. The new item is
        // flagged so the next updateMeta sends it.
        rotationDataItem = switch (display) {
            case MAIN_HAND -> new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, rotation);
            case OFF_HAND -> new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, rotation);
            default -> new DataWatcher.Item<>(DataAccessors.HEAD_POSE, rotation);
        };
        rotationDataItem.a(true);
    }

    /**
     * Spawns a real EntityArmorStand at the shown position (location plus offset) and adds it to
     * the world with w.b. The cached yaw byte, passed through TMath.byteToRot, goes to all three
     * rotation setters. The entity also gets the current rotation and the item in EnumItemSlot.f.
     * lastOffset must be set first.
     */
    public void createRealRenderer(World world, ItemStack itemStack) {
        WorldServer w = ((CraftWorld) world).getHandle();
        EntityArmorStand entity = new EntityArmorStand(EntityTypes.d, w);
        entity.e(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
        entity.o(TMath.byteToRot(lastYaw));
        entity.m(TMath.byteToRot(lastYaw));
        entity.l(TMath.byteToRot(lastYaw));
        entity.t(true);
        entity.a(isSmall());
        entity.e(true);
        entity.j(true);
        entity.a(rotation);
        entity.setItemSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack), true);

        w.b(entity);
    }

    private List<DataWatcher.Item<?>> packData(boolean useAll) {
        // useAll returns every item without reading or clearing flags; otherwise addDirtyData adds
        // items in field order.
        if (useAll) {
            return List.of(
                    commonDataItem,
                    airTickDataItem,
                    customNameDataItem,
                    customNameVisibleDataItem,
                    standDataItem,
                    rotationDataItem
            );
        }
        List<DataWatcher.Item<?>> dt = new ArrayList<>();
        addDirtyData(dt, commonDataItem);
        addDirtyData(dt, airTickDataItem);
        addDirtyData(dt, customNameDataItem);
        addDirtyData(dt, customNameVisibleDataItem);
        addDirtyData(dt, standDataItem);
        addDirtyData(dt, rotationDataItem);
        return dt;
    }

    private void addDirtyData(List<DataWatcher.Item<?>> items, DataWatcher.Item<?> item) {
        // c() tests the flag that the setters raise with a(true); a(false) clears it, so each
        // change is sent once.
        if (item.c()) {
            items.add(item);
            item.a(false);
        }
    }

    private void updateOffset(byte newYaw) {
        // Recomputes only when the yaw byte changed or no offset exists yet, so the first call
        // always fills lastOffset.
        if (lastYaw == newYaw && lastOffset != null) {
            return;
        }
        lastYaw = newYaw;
        lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(newYaw));
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the live internal vector, which the position methods overwrite in place.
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
