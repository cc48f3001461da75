/*
 * Models a packet-only stand entity with a random UUID and an id from the shared entity counter,
 * and produces spawn, metadata, movement, look, equipment and mount packets for it. Its metadata
 * lives in six DataWatcher items: the setters change and mark them, and updateMeta collects them
 * through packData. Every sent position is location plus a pivot offset that updateOffset caches
 * per yaw byte from display and isSmall, so setDisplay and setSmall refresh that offset once it
 * exists. createRealRenderer turns the same state into a real EntityArmorStand in a world.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.ComponentUtil;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R2.NMSUtils;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;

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
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class FakeArmorStand {

    @Getter private final int entityId;
    @Getter private final UUID uuid;
    @Getter private final Vector location = new Vector();
    /**
     * setInvisible toggles bit 5 of this byte and setGlowing toggles bit 6.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    private final DataWatcher.Item<Integer> airTickDataItem;
    private final DataWatcher.Item<Optional<IChatBaseComponent>> customNameDataItem;
    private final DataWatcher.Item<Boolean> customNameVisibleDataItem;
    /**
     * Starts at 0x10. setSmall toggles bit 0.
     */
    private final DataWatcher.Item<Byte> standDataItem;
    @Getter private boolean isInvisible = false;
    @Getter private boolean isGlowing = false;
    private boolean isCustomNameVisible = false;
    @Getter private boolean isSmall = false;
    /**
     * Null until the first setRotation. setDisplay copies whatever value it holds into the new
     * pose item.
     */
    @Getter private Vector3f rotation;
    /**
     * Not final because setDisplay replaces it with the head, main-arm or off-arm pose accessor
     * that matches the slot.
     */
    private DataWatcher.Item<Vector3f> rotationDataItem;
    @Getter private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;

    private Vector lastOffset;
    /**
     * Set when updatePositionCalibrated sends an interpolated position. The next call with
     * unchanged location and yaw then sends the exact position and clears the flag.
     */
    private boolean sendCancelPacket;
    private byte lastYaw;


    /**
     * spawn must run before updatePosition, updatePositionCalibrated or createRealRenderer, since
     * those read lastOffset, which stays null until updateOffset sets it.
     */
    public FakeArmorStand(double x, double y, double z) {
        entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        uuid = UUID.randomUUID();
        location.setX(x).setY(y).setZ(z);
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);
        standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) (0x10));
        rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0, 0, 0));
    }

    public void setLocation(double x, double y, double z) {
        location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte byteYaw = TMath.rotToByte(yaw);
        updateOffset(byteYaw);
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        serializer.a(uuid);
        serializer.d(IRegistry.W.a(EntityTypes.c));
        serializer.writeDouble(location.getX() + lastOffset.getX());
        serializer.writeDouble(location.getY() + lastOffset.getY());
        serializer.writeDouble(location.getZ() + lastOffset.getZ());
        serializer.writeByte(0);
        // Unlike FakeAreaEffectCloud, this packet carries the yaw byte, so the client's facing
        // matches the byte the offset was computed from.
        serializer.writeByte(byteYaw);
        serializer.writeInt(0);
        serializer.writeShort(0);
        serializer.writeShort(0);
        serializer.writeShort(0);
        return new PacketPlayOutSpawnEntity(serializer);
    }

    /**
     * With all false, only items marked since the last collection are sent, and null means nothing
     * changed. With all true, every item goes out but no marks are cleared, so a later
     * updateMeta(false) still resends the changed ones.
     */
    public PacketPlayOutEntityMetadata updateMeta(boolean all) {
        List<DataWatcher.Item<?>> items = packData(all);
        if (items.isEmpty()) return null;

        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        DataWatcher.a(items, serializer);
        return new PacketPlayOutEntityMetadata(serializer);
    }

    public Packet<PacketListenerPlayOut> updatePosition(Vector vector) {
        return updatePosition(0, vector);
    }

    public Packet<PacketListenerPlayOut> updatePosition(float yaw, Vector vector) {
        byte newYaw = TMath.rotToByte(yaw);
        // With an unchanged location, a yaw byte change sends only a look packet if the new pivot
        // offset matches the old one. If the offset moved, it sends a teleport to location plus
        // the new offset. A changed location always gives a teleport with the new yaw.
        if (TMath.isSimilar(location, vector)) {
            if (lastYaw == newYaw) return null;

            // Keeps the old offset so it can be compared with the one updateOffset computes for
            // the new yaw.
            Vector oldOffset = lastOffset.clone();
            updateOffset(newYaw);
            if (TMath.isSimilar(oldOffset, lastOffset))
                return createYawPacket(newYaw);
            else
                return createTeleportPacket(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ(), lastYaw);
        } else {
            if (lastYaw != newYaw)
                updateOffset(newYaw);
            location.zero().add(vector);
            return createTeleportPacket(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ(), newYaw);
        }
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(Vector vector) {
        return updatePositionCalibrated(0, vector);
    }

    /**
     * Sends a point part-way between the old and the new position, taken from TMath.lerp with 3,
     * and relies on a following call to finish the move. Trace: a move returns the in-between
     * teleport and sets sendCancelPacket. The next call with the same location and yaw byte
     * returns the exact teleport and clears the flag. A third such call returns null.
     */
    public Packet<PacketListenerPlayOut> updatePositionCalibrated(float yaw, Vector vector) {
        byte newYaw = TMath.rotToByte(yaw);
        if (TMath.isSimilar(location, vector)) {
            if (lastYaw == newYaw)
                if (sendCancelPacket) {
                    sendCancelPacket = false;
                    return createTeleportPacket(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ(), lastYaw);
                } else
                    return null;

            Vector oldOffset = lastOffset.clone();
            updateOffset(newYaw);
            if (TMath.isSimilar(oldOffset, lastOffset)) {
                // A look-only packet leaves sendCancelPacket as it was, so a pending exact
                // teleport still goes out on a later unchanged call.
                return createYawPacket(newYaw);
            } else {
                sendCancelPacket = true;
                Vector lerp = TMath.lerp(oldOffset, lastOffset, 3);
                return createTeleportPacket(location.getX() + lerp.getX(), location.getY() + lerp.getY(), location.getZ() + lerp.getZ(), lastYaw);
            }
        } else {
            // Captured before location and offset change, so the interpolation starts from
            // location plus offset as they stood before this call.
            Vector oldVector = new Vector(
                    location.getX() + lastOffset.getX(),
                    location.getY() + lastOffset.getY(),
                    location.getZ() + lastOffset.getZ()
            );
            if (lastYaw != newYaw)
                updateOffset(newYaw);
            location.zero().add(vector);

            Vector newPos = new Vector(
                    location.getX() + lastOffset.getX(),
                    location.getY() + lastOffset.getY(),
                    location.getZ() + lastOffset.getZ()
            );
            sendCancelPacket = true;
            Vector lerp = TMath.lerp(oldVector, newPos, 3);
            return createTeleportPacket(lerp.getX(), lerp.getY(), lerp.getZ(), newYaw);
        }
    }

    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z, byte yaw) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        serializer.writeDouble(x);
        serializer.writeDouble(y);
        serializer.writeDouble(z);
        // The yaw byte comes before a pitch byte that is fixed at 0.
        serializer.writeByte(yaw);
        serializer.writeByte(0);
        serializer.writeBoolean(false); // Ground

        return new PacketPlayOutEntityTeleport(serializer);
    }

    /**
     * Changes lastYaw through updateOffset, so the cached offset follows the new yaw byte.
     */
    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean force) {
        byte newYaw = TMath.rotToByte(yaw);
        if (force || lastYaw != newYaw) {
            updateOffset(newYaw);
            return createYawPacket(newYaw);
        }
        return null;
    }

    /**
     * Uses the same field order as the end of the teleport packet: entity id, yaw, pitch 0, and
     * on-ground false.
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
        // Protocol slot 0 is the main hand, 1 the off hand and 5 the head. Every other display
        // slot therefore shows the item on the head, which matches the HEAD_POSE item that
        // setDisplay picks for those slots.
        int slot = switch (display) {
            case MAIN_HAND -> 0;
            case OFF_HAND -> 1;
            default -> 5;
        };
        serializer.writeByte(slot);
        serializer.a(CraftItemStack.asNMSCopy(itemStack));

        return new PacketPlayOutEntityEquipment(serializer);
    }

    public PacketPlayOutMount addPassengers(Set<Entity> passengers) {
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(entityId);
        // Writes the count and then each id. An empty set sends a count of 0 and no ids.
        serializer.d(passengers.size());
        for (Entity passenger : passengers)
            serializer.d(passenger.getEntityId());

        return new PacketPlayOutMount(serializer);
    }

    public void setInvisible(boolean invisible) {
        // Returning early leaves the item unmarked, so updateMeta(false) sends nothing for a
        // repeated value.
        if (isInvisible == invisible) return;

        isInvisible = invisible;
        NMSUtils.setBit(commonDataItem, 5, invisible);
        commonDataItem.a(true);
    }

    public void setGlowing(boolean glowing) {
        if (isGlowing == glowing) return;

        isGlowing = glowing;
        NMSUtils.setBit(commonDataItem, 6, glowing);
        commonDataItem.a(true);
    }

    public void setCustomName(String name) {
        // The text is turned into JSON by ComponentUtil before it is parsed, and a null component
        // from the parser becomes an empty Optional. There is no unchanged-value check, so every
        // call marks the name for resending.
        IChatMutableComponent component = IChatBaseComponent.ChatSerializer.a(ComponentUtil.getStringAsJson(name));
        customNameDataItem.a(Optional.ofNullable(component));
        customNameDataItem.a(true);
    }

    public void setCustomNameVisible(boolean visible) {
        if (visible == isCustomNameVisible) return;

        isCustomNameVisible = visible;
        customNameVisibleDataItem.a(visible);
        customNameVisibleDataItem.a(true);
    }

    public void setSmall(boolean small) {
        if (isSmall == small) return;

        isSmall = small;
        // The pivot offset depends on isSmall, so the cached offset is recomputed with the current
        // yaw byte. Before spawn nothing is cached, and updateOffset computes the offset later.
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        NMSUtils.setBit(standDataItem, 0, small);
        standDataItem.a(true);
    }

    public void setRotation(EulerAngle eulerAngle) {
        Vector3f newRot = NMSUtils.toNMS(eulerAngle);
        // rotation is null before the first call, so equals returns false and the first angle is
        // always applied.
        if (newRot.equals(rotation)) return;

        rotation = newRot;
        rotationDataItem.a(newRot);
        rotationDataItem.a(true);
    }

    public void setDisplay(FakeEntity.DisplaySlot slot) {
        if (display == slot) return;

        display = slot;
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));

        // The pose accessor follows the slot, so the pose reaches the head or arm that carries the
        // item from updateEquipment. The new item is marked so that the next updateMeta(false)
        // sends it.
        rotationDataItem = switch (slot) {
            case MAIN_HAND -> new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, rotation);
            case OFF_HAND -> new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, rotation);
            default -> new DataWatcher.Item<>(DataAccessors.HEAD_POSE, rotation);
        };
        rotationDataItem.a(true);
    }

    public void createRealRenderer(World world, ItemStack item) {
        WorldServer worldServer = ((CraftWorld) world).getHandle();
        EntityArmorStand armorStand = new EntityArmorStand(EntityTypes.c, worldServer);
        // Places a real EntityArmorStand where clients see the fake one, at location plus the
        // cached offset. The cached yaw byte is turned back into a rotation and passed to each of
        // o, m and l.
        armorStand.e(location.getX() + lastOffset.getX(), location.getY() + lastOffset.getY(), location.getZ() + lastOffset.getZ());
        armorStand.o(TMath.byteToRot(lastYaw));
        armorStand.m(TMath.byteToRot(lastYaw));
        armorStand.l(TMath.byteToRot(lastYaw));
        armorStand.t(true);
        armorStand.a(isSmall());
        armorStand.e(true);
        armorStand.j(true);
        armorStand.a(rotation);
        armorStand.setItemSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item), true);
        worldServer.b(armorStand);
    }

    private List<DataWatcher.Item<?>> packData(boolean all) {
        if (all)
            return List.of(
                    commonDataItem,
                    airTickDataItem,
                    customNameDataItem,
                    customNameVisibleDataItem,
                    standDataItem,
                    rotationDataItem
            );

        // Each item is checked on its own, and addDirtyData clears the mark of every item it
        // takes.
        List<DataWatcher.Item<?>> list = new ArrayList<>();
        addDirtyData(list, commonDataItem);
        addDirtyData(list, airTickDataItem);
        addDirtyData(list, customNameDataItem);
        addDirtyData(list, customNameVisibleDataItem);
        addDirtyData(list, standDataItem);
        addDirtyData(list, rotationDataItem);

        return list;
    }

    private void addDirtyData(List<DataWatcher.Item<?>> items, DataWatcher.Item<?> item) {
        // c() is true after a setter has called a(true). Calling a(false) afterwards makes each
        // change go out only once.
        if (item.c()) {
            items.add(item);
            item.a(false);
        }
    }

    private void updateOffset(byte yaw) {
        // The null check makes the first call compute an offset even when the yaw byte equals
        // lastYaw's initial 0.
        if (lastYaw != yaw || lastOffset == null) {
            lastYaw = yaw;
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(yaw));
        }
    }
}
