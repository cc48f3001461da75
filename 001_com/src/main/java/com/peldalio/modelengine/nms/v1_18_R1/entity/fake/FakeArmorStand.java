/*
 * Drives an armor stand that exists only on clients by building spawn, metadata, teleport, look,
 * equipment and mount packets for one entity id. Position packets carry the stored location plus a
 * pivot offset chosen by display slot, size and yaw byte, cached by updateOffset; spawn or
 * updateYaw has to run before any method that reads lastOffset directly. Setters change
 * DataWatcher items and flag them so updateMeta(false) sends only what changed.
 * updatePositionCalibrated sends an intermediate point first and the exact target on its next
 * unchanged call, and createRealRenderer places a real server-side armor stand matching the
 * current state.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.ComponentUtil;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;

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
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.inventory.CraftItemStack;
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
     * Set after updatePositionCalibrated sends an intermediate point; the next call that finds
     * location and yaw unchanged sends the exact position once and clears it.
     */
    private boolean sendCancelPacket;

    /**
     * Mirror the bits written into commonDataItem so repeated calls with the same value return
     * early and leave the item unflagged.
     */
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
     * Stays null until setRotation runs, and setDisplay and createRealRenderer pass it on as is.
     */
    private Vector3f rotation;
    /**
     * Not final because setDisplay swaps it for an item under a different pose accessor.
     */
    private DataWatcher.Item<Vector3f> rotationDataItem;
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;

    public FakeArmorStand(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        // Starts at Integer.MAX_VALUE and no setter here changes it.
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);
        // Starts with bit 4 set (0x10); setSmall toggles bit 0 of the same byte.
        standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 0x10);
        rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0, 0, 0));
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0f);
    }

    /**
     * Unlike FakeAreaEffectCloud, the yaw byte goes into the packet and the y coordinate is not
     * lowered.
     */
    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte byteRot = TMath.rotToByte(yaw);
        updateOffset(byteRot);
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.a(uuid);
        buf.d(IRegistry.Z.a(EntityTypes.c));
        buf.writeDouble(location.getX() + lastOffset.getX());
        buf.writeDouble(location.getY() + lastOffset.getY());
        buf.writeDouble(location.getZ() + lastOffset.getZ());
        buf.writeByte(0);
        buf.writeByte(byteRot);
        buf.writeInt(0);
        buf.writeShort(0);
        buf.writeShort(0);
        buf.writeShort(0);
        return new PacketPlayOutSpawnEntity(buf);
    }

    /**
     * With full, all six items are sent and their flags are left as they are, so a later partial
     * update can send them again; otherwise null means nothing was flagged.
     */
    public PacketPlayOutEntityMetadata updateMeta(boolean full) {
        List<DataWatcher.Item<?>> items = packData(full);
        if (items.isEmpty())
            return null;

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        DataWatcher.a(items, buf);
        return new PacketPlayOutEntityMetadata(buf);
    }

    public Packet<PacketListenerPlayOut> updatePosition(Vector vec) {
        return updatePosition(0f, vec);
    }
    /**
     * Three cases: same location and yaw byte gives null; same location with a new yaw gives a
     * look packet if the recomputed offset is similar to the old one, else a teleport to location
     * plus new offset; a new location gives a teleport after the offset is updated for a changed
     * yaw.
     */
    public Packet<PacketListenerPlayOut> updatePosition(float yaw, Vector vec) {
        byte byteRot = TMath.rotToByte(yaw);
        if (TMath.isSimilar(location, vec)) {
            if (lastYaw == byteRot)
                return null;

            // The clone keeps the old offset for the comparison after updateOffset replaces
            // lastOffset.
            Vector last = lastOffset.clone();
            updateOffset(byteRot);

            if (TMath.isSimilar(last, lastOffset))
                return createYawPacket(byteRot);
            else
                return createTeleportPacket(location.getX() + lastOffset.getX(),
                        location.getY() + lastOffset.getY(),
                        location.getZ() + lastOffset.getZ(), lastYaw);
        }

        if (lastYaw != byteRot)
            updateOffset(byteRot);

        // zero().add copies vec's components rather than keeping the caller's object.
        location.zero().add(vec);
        return createTeleportPacket(location.getX() + lastOffset.getX(),
                location.getY() + lastOffset.getY(),
                location.getZ() + lastOffset.getZ(), byteRot);
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(Vector vec) {
        return updatePositionCalibrated(0f, vec);
    }
    /**
     * Same case split as updatePosition, but moves and offset jumps go to a point TMath.lerp
     * computes from the old and new positions with 3 as its third argument, and the exact position
     * follows on the next unchanged call through sendCancelPacket.
     */
    public Packet<PacketListenerPlayOut> updatePositionCalibrated(float yaw, Vector vec) {
        byte byteRot = TMath.rotToByte(yaw);
        if (TMath.isSimilar(location, vec)) {
            if (lastYaw == byteRot) {
                if (!sendCancelPacket)
                    return null;

                sendCancelPacket = false;
                // Only one exact teleport is sent per smoothed step, because the flag is cleared
                // first.
                return createTeleportPacket(location.getX() + lastOffset.getX(),
                        location.getY() + lastOffset.getY(),
                        location.getZ() + lastOffset.getZ(), lastYaw);
            } else {
                Vector oldOffset = lastOffset.clone();
                updateOffset(byteRot);

                if (TMath.isSimilar(oldOffset, lastOffset))
                    return createYawPacket(byteRot);
                else {
                    sendCancelPacket = true;
                    Vector smoothLoc = TMath.lerp(oldOffset, lastOffset, 3);
                    return createTeleportPacket(location.getX() + smoothLoc.getX(),
                            location.getY() + smoothLoc.getY(),
                            location.getZ() + smoothLoc.getZ(), lastYaw);
                }
            }
        }

        // Captured before the offset and location change, so it is the previous unsmoothed target,
        // not whatever smoothed point was last sent.
        Vector oldVec = new Vector(location.getX() + lastOffset.getX(),
                location.getY() + lastOffset.getY(),
                location.getZ() + lastOffset.getZ());
        if (lastYaw != byteRot)
            updateOffset(byteRot);
        location.zero().add(vec);

        Vector newVec = new Vector(location.getX() + lastOffset.getX(),
                location.getY() + lastOffset.getY(),
                location.getZ() + lastOffset.getZ());

        // Every move sets the flag, however small the move.
        sendCancelPacket = true;
        Vector smoothLoc = TMath.lerp(oldVec, newVec, 3);
        return createTeleportPacket(smoothLoc.getX(),
                smoothLoc.getY(),
                smoothLoc.getZ(), byteRot);
    }

    /**
     * Yaw goes in the first rotation byte; the second byte and the boolean are 0 and false here.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z, byte rot) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeByte(rot);
        buf.writeByte(0);
        buf.writeBoolean(false);
        return new PacketPlayOutEntityTeleport(buf);
    }

    /**
     * With update set, the packet is sent even if the yaw is unchanged. lastYaw is set through
     * updateOffset, so the cached offset follows the new yaw byte.
     */
    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean update) {
        byte byteRot = TMath.rotToByte(yaw);
        if (!update && lastYaw == byteRot)
            return null;

        updateOffset(byteRot);
        return createYawPacket(byteRot);
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createYawPacket(byte byteRot) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        buf.writeByte(byteRot);
        buf.writeByte(0);
        buf.writeBoolean(false);

        return PacketPlayOutEntity.PacketPlayOutEntityLook.b(buf);
    }

    public PacketPlayOutEntityEquipment updateEquipment(ItemStack item) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        // MAIN_HAND writes 0, OFF_HAND 1, and every other slot 5.
        buf.writeByte(switch (display) {
            case MAIN_HAND -> 0;
            case OFF_HAND -> 1;
            default -> 5;
        });
        buf.a(CraftItemStack.asNMSCopy(item));
        return new PacketPlayOutEntityEquipment(buf);
    }

    public PacketPlayOutMount addPassengers(Set<Entity> passengers) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(entityId);
        // Writes the count and then each id in the set's iteration order.
        buf.d(passengers.size());
        for (Entity e : passengers)
            buf.d(e.getEntityId());

        return new PacketPlayOutMount(buf);
    }

    public void setInvisible(boolean invisible) {
        if (isInvisible == invisible)
            return;

        isInvisible = invisible;
        // Invisibility uses bit 5 of the common byte and glowing bit 6; setters call a(true) after
        // a change, and addDirtyData takes items whose c() is true and calls a(false) on them.
        NMSUtils.setBit(commonDataItem, 5, invisible);
        commonDataItem.a(true);
    }

    public void setGlowing(boolean glowing) {
        if (isGlowing == glowing)
            return;

        isGlowing = glowing;
        NMSUtils.setBit(commonDataItem, 6, glowing);
        commonDataItem.a(true);
    }

    /**
     * No equality check, so each call flags the name for resending; Optional.ofNullable turns a
     * null parse result into an empty name.
     */
    public void setCustomName(String name) {
        IChatMutableComponent base = IChatBaseComponent.ChatSerializer.a(ComponentUtil.getStringAsJson(name));
        customNameDataItem.a(Optional.ofNullable(base));
        customNameDataItem.a(true);
    }

    public void setCustomNameVisible(boolean visible) {
        if (visible == isCustomNameVisible)
            return;

        isCustomNameVisible = visible;
        customNameVisibleDataItem.a(visible);
        customNameVisibleDataItem.a(true);
    }

    public void setSmall(boolean small) {
        if (isSmall == small)
            return;

        isSmall = small;
        // The cached offset depends on size, so it is refreshed for the current yaw before the
        // size bit is flagged.
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        NMSUtils.setBit(standDataItem, 0, small);
        standDataItem.a(true);
    }

    public void setRotation(EulerAngle euler) {
        Vector3f vec = NMSUtils.toNMS(euler);
        // equals against a null rotation is false, so the first call always applies.
        if (vec.equals(rotation))
            return;

        rotation = vec;
        rotationDataItem.a(rotation);
        rotationDataItem.a(true);
    }

    public void setDisplay(FakeEntity.DisplaySlot slot) {
        if (display == slot)
            return;

        display = slot;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        // Each slot shows its rotation through a different pose accessor, so a new item carrying
        // the current rotation is built and flagged; the pose written under the previous accessor
        // is not reset.
        switch (slot) {
            case MAIN_HAND -> rotationDataItem = new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, rotation);
            case OFF_HAND -> rotationDataItem = new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, rotation);
            default -> rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, rotation);
        }
        rotationDataItem.a(true);
    }

    /**
     * Needs lastOffset set; the stand is placed at location plus offset, and o, m and l all get
     * the degrees converted from lastYaw, matching what the packets last showed.
     */
    public void createRealRenderer(World world, ItemStack item) {
        WorldServer worldServer = ((CraftWorld) world).getHandle();
        EntityArmorStand armorStand = new EntityArmorStand(EntityTypes.c, worldServer);
        armorStand.e(location.getX() + lastOffset.getX(),
                location.getY() + lastOffset.getY(),
                location.getZ() + lastOffset.getZ());
        float yawDegrees = TMath.byteToRot(lastYaw);
        armorStand.o(yawDegrees);
        armorStand.m(yawDegrees);
        armorStand.l(yawDegrees);
        armorStand.t(true);
        armorStand.a(isSmall());
        armorStand.e(true);
        armorStand.j(true);
        armorStand.a(rotation);
        // The item goes into EnumItemSlot.f whatever the display slot, unlike updateEquipment,
        // which picks the slot byte from display.
        armorStand.setItemSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item), true);
        worldServer.b(armorStand);
    }

    /**
     * List.of gives a fixed list; the partial path builds a fresh ArrayList in the same item
     * order.
     */
    private List<DataWatcher.Item<?>> packData(boolean full) {
        if (full) {
            return List.of(commonDataItem,
                    airTickDataItem,
                    customNameDataItem,
                    customNameVisibleDataItem,
                    standDataItem,
                    rotationDataItem);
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

    /**
     * Clearing the flag as the item is added means each change is sent by only one partial update.
     */
    private void addDirtyData(List<DataWatcher.Item<?>> items, DataWatcher.Item<?> item) {
        if (item.c()) {
            items.add(item);
            item.a(false);
        }
    }

    /**
     * Recomputes only when the yaw byte changes or no offset exists yet; lastYaw starts at 0, so
     * the null check is what covers a first call at yaw 0.
     */
    private void updateOffset(byte yaw) {
        if (lastYaw != yaw || lastOffset == null) {
            this.lastYaw = yaw;
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(yaw));
        }
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Returns the internal mutable vector; changing it shifts the base that the similarity checks
     * compare against.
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
