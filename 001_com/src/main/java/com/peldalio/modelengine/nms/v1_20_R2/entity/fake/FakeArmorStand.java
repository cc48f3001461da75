/*
 * Builds raw client packets for an armor stand that exists only on clients, and can also place a
 * real armor stand into a world. Positions are the stored location plus a pivot offset from the
 * display slot, small flag and yaw byte, cached in lastOffset. Metadata setters only change
 * DataWatcher items and raise their a(true) flag; updateMeta later collects the flagged items into
 * one packet. spawn or updateYaw must run before updatePosition, updatePositionCalibrated or
 * createRealRenderer, since those read lastOffset without first computing it.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.ComponentUtil;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R2.NMSUtils;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;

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
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class FakeArmorStand {

    private final int entityId;
    private final UUID uuid;
    private final Vector location = new Vector();

    private byte lastYaw;
    /**
     * Null until updateOffset first runs; setSmall and setDisplay refresh it only once it exists.
     */
    private Vector lastOffset;

    /**
     * Raised after updatePositionCalibrated sends an interpolated position; the next call with an
     * unchanged location and yaw then sends the exact position once and lowers it.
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
     * Null until setRotation, so the first setRotation always differs from it and is stored.
     */
    private Vector3f rotation;
    /**
     * Not final because setDisplay replaces it with an item for another pose accessor.
     */
    private DataWatcher.Item<Vector3f> rotationDataItem;

    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;

    public FakeArmorStand(double x, double y, double z) {
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();
        this.location.setX(x).setY(y).setZ(z);

        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        this.airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        this.customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        this.customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);
        // 16 sets only bit 4; setSmall toggles bit 0 of the same byte.
        this.standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 16);
        this.rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0, 0, 0));
    }

    public void setLocation(double x, double y, double z) {
        this.location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return spawn(0);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte byteYaw = TMath.rotToByte(yaw);
        this.updateOffset(byteYaw);

        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(this.entityId);
        byteBuf.a(this.uuid);
        byteBuf.c(BuiltInRegistries.h.a(EntityTypes.d));
        byteBuf.a(this.location.getX() + lastOffset.getX());
        byteBuf.a(this.location.getY() + lastOffset.getY());
        byteBuf.a(this.location.getZ() + lastOffset.getZ());
        byteBuf.k(0);
        // Unlike FakeAreaEffectCloud's spawn, this one carries the yaw byte as well as using it
        // for the offset.
        byteBuf.k(byteYaw);
        byteBuf.p(0);
        byteBuf.l(0);
        byteBuf.l(0);
        byteBuf.l(0);
        return new PacketPlayOutSpawnEntity(byteBuf);
    }

    /**
     * With forced true all six items are sent; otherwise only flagged ones are, and null comes
     * back when none are flagged.
     */
    public PacketPlayOutEntityMetadata updateMeta(boolean forced) {
        List<DataWatcher.Item<?>> modifiedData = packData(forced);
        if (modifiedData.isEmpty())
            return null;

        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(this.entityId);
        NetworkUtils.pack(modifiedData, byteBuf);
        return new PacketPlayOutEntityMetadata(byteBuf);
    }

    public Packet<PacketListenerPlayOut> updatePosition(Vector vec) {
        return updatePosition(0, vec);
    }

    public Packet<PacketListenerPlayOut> updatePosition(float yaw, Vector vector) {
        byte byteYaw = TMath.rotToByte(yaw);

        // With the location unchanged, an unchanged yaw byte gives null, a new yaw whose offset is
        // similar to the old one gives only a look packet, and a new yaw that moves the pivot
        // gives a teleport to the shifted point.
        if (TMath.isSimilar(this.location, vector)) {
            if (this.lastYaw == byteYaw)
                return null;
            else {
                // A copy of the old offset is kept because updateOffset replaces lastOffset, and
                // the two are compared to pick the packet.
                Vector oldOffset = lastOffset.clone();
                this.updateOffset(byteYaw);
                if (TMath.isSimilar(oldOffset, lastOffset)) {
                    return createYawPacket(byteYaw);
                } else {
                    return createTeleportPacket(
                            this.location.getX() + lastOffset.getX(),
                            this.location.getY() + lastOffset.getY(),
                            this.location.getZ() + lastOffset.getZ(),
                            lastYaw);
                }
            }
        }

        // When the location moved, the offset is only recomputed if the yaw byte changed.
        if (this.lastYaw != byteYaw)
            this.updateOffset(byteYaw);

        this.location.zero().add(vector);
        return createTeleportPacket(this.location.getX() + lastOffset.getX(), this.location.getY() + lastOffset.getY(), this.location.getZ() + lastOffset.getZ(), byteYaw);
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(Vector vector) {
        return updatePositionCalibrated(0, vector);
    }

    /**
     * Same cases as updatePosition, but a teleport goes to TMath.lerp(old, target, 3) rather than
     * the exact target. sendCancelPacket is raised so that a later call with nothing changed sends
     * the exact position.
     */
    public Packet<PacketListenerPlayOut> updatePositionCalibrated(float yaw, Vector vector) {
        byte byteYaw = TMath.rotToByte(yaw);

        if (TMath.isSimilar(this.location, vector)) {
            if (this.lastYaw == byteYaw) {
                if (sendCancelPacket) {
                    sendCancelPacket = false;
                    return createTeleportPacket(
                            this.location.getX() + lastOffset.getX(),
                            this.location.getY() + lastOffset.getY(),
                            this.location.getZ() + lastOffset.getZ(),
                            lastYaw);
                }
                return null;
            } else {
                Vector oldOffset = lastOffset.clone();
                this.updateOffset(byteYaw);
                if (TMath.isSimilar(oldOffset, lastOffset)) {
                    return createYawPacket(byteYaw);
                } else {
                    sendCancelPacket = true;
                    Vector target = TMath.lerp(oldOffset, lastOffset, 3);
                    return createTeleportPacket(
                            this.location.getX() + target.getX(),
                            this.location.getY() + target.getY(),
                            this.location.getZ() + target.getZ(),
                            lastYaw);
                }
            }
        }

        // The previous absolute position must be captured before the offset and location are
        // overwritten below, or the interpolation would start from the new point.
        var old = new Vector(
                this.location.getX() + lastOffset.getX(),
                this.location.getY() + lastOffset.getY(),
                this.location.getZ() + lastOffset.getZ());

        if (this.lastYaw != byteYaw)
            this.updateOffset(byteYaw);

        this.location.zero().add(vector);
        var target = new Vector(
                this.location.getX() + lastOffset.getX(),
                this.location.getY() + lastOffset.getY(),
                this.location.getZ() + lastOffset.getZ());

        sendCancelPacket = true;
        var t = TMath.lerp(old, target, 3);
        return createTeleportPacket(t.getX(), t.getY(), t.getZ(), byteYaw);
    }

    /**
     * Shared by the position methods; the second angle byte is always 0 and the trailing boolean
     * is false.
     */
    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z, byte yaw) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(this.entityId);
        byteBuf.a(x);
        byteBuf.a(y);
        byteBuf.a(z);
        byteBuf.k(yaw);
        byteBuf.k(0);
        byteBuf.a(false);
        return new PacketPlayOutEntityTeleport(byteBuf);
    }

    /**
     * forced sends a look packet even when the yaw byte is unchanged, and the offset is recomputed
     * only when the yaw byte changed.
     */
    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean forced) {
        byte byteYaw = TMath.rotToByte(yaw);
        if (!forced && this.lastYaw == byteYaw)
            return null;
        this.updateOffset(byteYaw);

        return createYawPacket(byteYaw);
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createYawPacket(byte yaw) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(this.entityId);
        byteBuf.k(yaw);
        byteBuf.k(0);
        byteBuf.a(false);
        return PacketPlayOutEntity.PacketPlayOutEntityLook.b(byteBuf);
    }

    public PacketPlayOutEntityEquipment updateEquipment(ItemStack item) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(this.entityId);
        // The slot number follows the display slot: MAIN_HAND writes 0, OFF_HAND 1, every other
        // slot 5, in step with the pose item setDisplay picks.
        int slot = switch (display) {
            case MAIN_HAND -> 0;
            case OFF_HAND -> 1;
            default -> 5;
        };
        byteBuf.k(slot);
        byteBuf.a(CraftItemStack.asNMSCopy(item));
        return new PacketPlayOutEntityEquipment(byteBuf);
    }

    public PacketPlayOutMount addPassengers(Set<Entity> passengers) {
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.c(this.entityId);
        // The passenger count precedes the ids; an empty set sends a count of 0 and no ids.
        byteBuf.c(passengers.size());
        for (Entity passenger : passengers)
            byteBuf.c(passenger.getEntityId());
        return new PacketPlayOutMount(byteBuf);
    }

    public void setInvisible(boolean invisible) {
        if (this.isInvisible == invisible)
            return;
        isInvisible = invisible;
        // Bit 5 of the shared byte; setGlowing uses bit 6, so the two flags sit apart in one byte.
        NMSUtils.setBit(this.commonDataItem, 5, invisible);
        // Raising the flag is what makes the next non-forced updateMeta include this item.
        this.commonDataItem.a(true);
    }

    public void setGlowing(boolean glowing) {
        if (this.isGlowing == glowing)
            return;
        this.isGlowing = glowing;
        NMSUtils.setBit(this.commonDataItem, 6, glowing);
        this.commonDataItem.a(true);
    }

    public void setCustomName(String customName) {
        // Unlike the other setters this has no equality check, so every call raises the flag and
        // resends the name.
        IChatMutableComponent component = IChatBaseComponent.ChatSerializer.a(ComponentUtil.getStringAsJson(customName));
        this.customNameDataItem.a(Optional.ofNullable(component));
        this.customNameDataItem.a(true);
    }

    public void setCustomNameVisible(boolean visible) {
        if (visible == this.isCustomNameVisible)
            return;
        this.isCustomNameVisible = visible;
        this.customNameVisibleDataItem.a(visible);
        this.customNameVisibleDataItem.a(true);
    }

    public void setSmall(boolean small) {
        if (this.isSmall == small)
            return;
        this.isSmall = small;
        // Recomputed only when an offset already exists; otherwise updateOffset computes it with
        // the new size later.
        if (lastOffset != null)
            lastOffset = display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        NMSUtils.setBit(this.standDataItem, 0, small);
        this.standDataItem.a(true);
    }

    public void setRotation(EulerAngle angle) {
        Vector3f target = NMSUtils.toNMS(angle);
        // Equal angles return early so no metadata is resent.
        if (target.equals(this.rotation))
            return;

        this.rotation = target;
        this.rotationDataItem.a(rotation);
        this.rotationDataItem.a(true);
    }

    public void setDisplay(FakeEntity.DisplaySlot display) {
        if (this.display == display)
            return;

        this.display = display;
        if (lastOffset != null)
            lastOffset = this.display.getPivotOffset(isSmall, TMath.byteToRot(lastYaw));
        // Each display slot gets its own pose accessor; for example MAIN_HAND writes to
        // MAIN_ARM_POSE. The new item carries the current rotation and is flagged so the next
        // updateMeta sends it, while the old item is no longer packed.
        this.rotationDataItem = switch (display) {
            case MAIN_HAND -> new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, rotation);
            case OFF_HAND -> new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, rotation);
            default -> new DataWatcher.Item<>(DataAccessors.HEAD_POSE, rotation);
        };
        this.rotationDataItem.a(true);
    }

    /**
     * Places a real EntityArmorStand into the world at the same offset position and yaw as the
     * packets, with the small flag and rotation from this instance and the item in slot
     * EnumItemSlot.f.
     */
    public void createRealRenderer(World world, ItemStack item) {
        WorldServer level = ((CraftWorld) world).getHandle();
        EntityArmorStand stand = new EntityArmorStand(EntityTypes.d, level);
        stand.e(this.location.getX() + lastOffset.getX(), this.location.getY() + lastOffset.getY(), this.location.getZ() + lastOffset.getZ());
        stand.r(TMath.byteToRot(lastYaw));
        stand.o(TMath.byteToRot(lastYaw));
        stand.n(TMath.byteToRot(lastYaw));
        stand.u(true);
        stand.t(this.isSmall());
        stand.e(true);
        stand.j(true);
        stand.a(this.rotation);
        stand.setItemSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item), true);
        level.b(stand);
    }

    /**
     * The init path returns a fixed list without lowering any flags, so a later non-forced call
     * may resend items already sent here.
     */
    private List<DataWatcher.Item<?>> packData(boolean init) {
        if (init)
            return List.of(this.commonDataItem, this.airTickDataItem, this.customNameDataItem, this.customNameVisibleDataItem, this.standDataItem, this.rotationDataItem);

        List<DataWatcher.Item<?>> modifiedData = new ArrayList<>();
        addDirtyData(modifiedData, this.commonDataItem);
        addDirtyData(modifiedData, this.airTickDataItem);
        addDirtyData(modifiedData, this.customNameDataItem);
        addDirtyData(modifiedData, this.customNameVisibleDataItem);
        addDirtyData(modifiedData, this.standDataItem);
        addDirtyData(modifiedData, this.rotationDataItem);
        return modifiedData;
    }

    /**
     * An item is taken when c() is true, and then a(false) is called, the counterpart of the
     * a(true) the setters use, so each change is collected once.
     */
    private void addDirtyData(List<DataWatcher.Item<?>> dataList, DataWatcher.Item<?> item) {
        if (item.c()) {
            dataList.add(item);
            item.a(false);
        }
    }

    /**
     * Skips work when the yaw byte matches and an offset exists; a null offset forces
     * recomputation even for the same yaw.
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

    /**
     * Returns the live vector; changing it moves the base used by later position packets.
     */
    public Vector getLocation() {
        return location;
    }

    public boolean isInvisible() {
        return this.isInvisible;
    }

    public boolean isGlowing() {
        return this.isGlowing;
    }

    public boolean isSmall() {
        return this.isSmall;
    }

    public Vector3f getRotation() {
        return this.rotation;
    }

    public FakeEntity.DisplaySlot getDisplay() {
        return this.display;
    }
}
