/*
 * Builds packets for an armor stand that exists only on clients, keyed by an id from the shared
 * entity counter. Setters change DataWatcher items and mark them with a(true); updateMeta then
 * packs either every item or only the marked ones. Position updates send a teleport, a look-only
 * packet or null, placing the entity at location plus a pivot offset cached per yaw byte and per
 * display slot. The offset is null until spawn or a position or yaw update computes it, so
 * createRealRenderer needs one of those first.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.fake;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;
import com.peldalio.modelengine.api.utils.ComponentUtil;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R3.NMSUtils;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;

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
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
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
     * Set when a calibrated update sent a lerped position instead of the true one; the next
     * calibrated call with unchanged position and yaw sends the true position and clears it.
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

    /**
     * Mirrors the visible item, so repeated calls with the same value mark nothing.
     */
    private boolean isCustomNameVisible = false;

    @Getter
    private boolean isSmall = false;
    private final DataWatcher.Item<Byte> standDataItem;

    @Getter
    private Vector3f rotation;
    /**
     * Not final: setDisplay replaces it with an item under the pose key for the chosen slot.
     */
    private DataWatcher.Item<Vector3f> rotationDataItem;
    @Getter
    private FakeEntity.DisplaySlot display = FakeEntity.DisplaySlot.ZERO;

    public FakeArmorStand(double x, double y, double z) {
        this.entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
        this.uuid = UUID.randomUUID();

        this.location.setX(x).setY(y).setZ(z);

        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        // Air ticks start at Integer.MAX_VALUE and no setter here changes them.
        this.airTickDataItem = new DataWatcher.Item<>(DataAccessors.AIR_TICK, Integer.MAX_VALUE);
        this.customNameDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME, Optional.empty());
        this.customNameVisibleDataItem = new DataWatcher.Item<>(DataAccessors.CUSTOM_NAME_VISIBLE, false);
        this.standDataItem = new DataWatcher.Item<>(DataAccessors.STAND_DATA, (byte) 0x10);
        this.rotationDataItem = new DataWatcher.Item<>(DataAccessors.HEAD_POSE, new Vector3f(0, 0, 0));
    }

    public void setLocation(double x, double y, double z) {
        this.location.setX(x).setY(y).setZ(z);
    }

    public PacketPlayOutSpawnEntity spawn() {
        return this.spawn(0);
    }

    public PacketPlayOutSpawnEntity spawn(float yaw) {
        byte newYaw = TMath.rotToByte(yaw);
        // Computes lastOffset before it is added to the location below.
        this.updateOffset(newYaw);

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.c(this.entityId);
        buf.a(this.uuid);
        buf.c(BuiltInRegistries.g.a(EntityTypes.d));
        buf.a(this.location.getX() + this.lastOffset.getX());
        buf.a(this.location.getY() + this.lastOffset.getY());
        buf.a(this.location.getZ() + this.lastOffset.getZ());
        buf.k(0);
        // Unlike FakeAreaEffectCloud, this spawn sends the yaw byte.
        buf.k(newYaw);
        buf.p(0);
        buf.l(0);
        buf.l(0);
        buf.l(0);

        return new PacketPlayOutSpawnEntity(buf);
    }

    public PacketPlayOutEntityMetadata updateMeta(boolean updateAll) {
        // With updateAll, all six items are returned without clearing their marks, so a later
        // updateMeta(false) still sends the ones set since the last partial update.
        List<DataWatcher.Item<?>> list = this.packData(updateAll);
        // Null means no item was marked since the last partial update.
        if (list.isEmpty())
            return null;

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.c(this.entityId);
        NetworkUtils.pack(list, buf);

        return new PacketPlayOutEntityMetadata(buf);
    }

    public Packet<PacketListenerPlayOut> updatePosition(Vector vector) {
        return this.updatePosition(0, vector);
    }

    public Packet<PacketListenerPlayOut> updatePosition(float yaw, Vector vector) {
        byte rotToByte = TMath.rotToByte(yaw);
        // A moved entity always gets a full teleport; the offset is recomputed only if the yaw
        // byte changed.
        if (!TMath.isSimilar(this.location, vector)) {
            if (this.lastYaw != rotToByte)
                this.updateOffset(rotToByte);
            this.location.zero().add(vector);

            return this.createTeleportPacket(
                    this.location.getX() + this.lastOffset.getX(),
                    this.location.getY() + this.lastOffset.getY(),
                    this.location.getZ() + this.lastOffset.getZ(),
                    rotToByte
            );
        } else if (this.lastYaw != rotToByte) {
            // Yaw changed but the position did not: the offset is compared before and after, and
            // only a shift in the pivot needs a teleport.
            Vector old = this.lastOffset.clone();
            this.updateOffset(rotToByte);

            if (TMath.isSimilar(old, this.lastOffset))
                return this.createYawPacket(rotToByte);
            else
                return this.createTeleportPacket(
                        this.location.getX() + this.lastOffset.getX(),
                        this.location.getY() + this.lastOffset.getY(),
                        this.location.getZ() + this.lastOffset.getZ(),
                        this.lastYaw
                );
        }

        // Null when neither the position nor the yaw byte changed.
        return null;
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(Vector vector) {
        return this.updatePositionCalibrated(0, vector);
    }

    public Packet<PacketListenerPlayOut> updatePositionCalibrated(float yaw, Vector vector) {
        byte rotToByte = TMath.rotToByte(yaw);
        if (!TMath.isSimilar(this.location, vector)) {
            // The absolute position last sent, captured before the location and offset change.
            Vector old = new Vector(
                    this.location.getX() + this.lastOffset.getX(),
                    this.location.getY() + this.lastOffset.getY(),
                    this.location.getZ() + this.lastOffset.getZ()
            );
            if (this.lastYaw != rotToByte)
                this.updateOffset(rotToByte);
            this.location.zero().add(vector);

            Vector now = new Vector(
                    this.location.getX() + this.lastOffset.getX(),
                    this.location.getY() + this.lastOffset.getY(),
                    this.location.getZ() + this.lastOffset.getZ()
            );

            this.sendCancelPacket = true;
            // The packet carries TMath.lerp(old, now, 3.0) rather than now itself; the flag set
            // above makes a later quiet call send the true position. A further move before that
            // call keeps the flag set.
            Vector delta = TMath.lerp(old, now, 3.0);
            return this.createTeleportPacket(
                    delta.getX(),
                    delta.getY(),
                    delta.getZ(),
                    rotToByte
            );
        } else if (this.lastYaw != rotToByte) {
            Vector old = this.lastOffset.clone();
            this.updateOffset(rotToByte);

            if (TMath.isSimilar(old, this.lastOffset))
                return this.createYawPacket(rotToByte);
            else {
                this.sendCancelPacket = true;
                // Here the lerp runs between the two offsets, and the result is added to the
                // unchanged location.
                Vector delta = TMath.lerp(old, this.lastOffset, 3.0);
                // lastYaw already equals rotToByte, because updateOffset set it.
                return this.createTeleportPacket(
                        this.location.getX() + delta.getX(),
                        this.location.getY() + delta.getY(),
                        this.location.getZ() + delta.getZ(),
                        this.lastYaw
                );
            }
        } else if (this.sendCancelPacket) {
            // Cleared before sending, so the true position goes out once.
            this.sendCancelPacket = false;
            return this.createTeleportPacket(
                    this.location.getX() + this.lastOffset.getX(),
                    this.location.getY() + this.lastOffset.getY(),
                    this.location.getZ() + this.lastOffset.getZ(),
                    this.lastYaw
            );
        }

        return null;
    }

    private PacketPlayOutEntityTeleport createTeleportPacket(double x, double y, double z, byte yaw) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.c(this.entityId);
        buf.a(x);
        buf.a(y);
        buf.a(z);
        buf.k(yaw);
        buf.k(0); // pitch
        buf.a(false);

        return new PacketPlayOutEntityTeleport(buf);
    }

    /**
     * With force, the look packet is sent even when the yaw byte is unchanged. Only rotation is
     * sent; no position follows the new offset here.
     */
    public PacketPlayOutEntity.PacketPlayOutEntityLook updateYaw(float yaw, boolean force) {
        byte rotToByte = TMath.rotToByte(yaw);
        if (force || this.lastYaw != rotToByte) {
            // Sets lastYaw through updateOffset, so lastOffset follows the new yaw byte.
            this.updateOffset(rotToByte);
            return this.createYawPacket(rotToByte);
        }

        return null;
    }

    private PacketPlayOutEntity.PacketPlayOutEntityLook createYawPacket(byte yaw) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.c(this.entityId);
        buf.k(yaw);
        buf.k(0); // pitch
        buf.a(false);

        return PacketPlayOutEntity.PacketPlayOutEntityLook.b(buf);
    }

    public PacketPlayOutEntityEquipment updateEquipment(ItemStack item) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.c(this.entityId);
        // Uses the same slot choice as setDisplay's pose key: main hand 0, off hand 1, any other
        // slot 5.
        buf.k(switch (this.display) {
            case MAIN_HAND -> 0;
            case OFF_HAND -> 1;
            default -> 5;
        });
        buf.a(CraftItemStack.asNMSCopy(item));

        return new PacketPlayOutEntityEquipment(buf);
    }

    public PacketPlayOutMount addPassengers(Set<org.bukkit.entity.Entity> passengers) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.c(this.entityId);
        // The count comes first, then each entity id; the Set keeps the ids from repeating.
        buf.c(passengers.size());
        for (org.bukkit.entity.Entity p : passengers)
            buf.c(p.getEntityId());
        return new PacketPlayOutMount(buf);
    }

    public void setInvisible(boolean invisible) {
        // Returning early on an equal value keeps the item unmarked, so no metadata is sent for a
        // no-op; setGlowing does the same with bit 6.
        if (this.isInvisible == invisible)
            return;
        this.isInvisible = invisible;
        NMSUtils.setBit(this.commonDataItem, 5, invisible);
        this.commonDataItem.a(true);
    }

    public void setGlowing(boolean glowing) {
        if (this.isGlowing == glowing)
            return;
        this.isGlowing = glowing;
        NMSUtils.setBit(this.commonDataItem, 6, glowing);
        this.commonDataItem.a(true);
    }

    public void setCustomName(String name) {
        // Unlike the other setters, there is no equality check, so every call marks the name item.
        IChatMutableComponent component = IChatBaseComponent.ChatSerializer.a(ComponentUtil.getStringAsJson(name));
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
        // Refreshes the cached offset for the current yaw byte; the client sees the new offset
        // only with a later position packet.
        if (this.lastOffset != null)
            this.lastOffset = this.display.getPivotOffset(this.isSmall, TMath.byteToRot(this.lastYaw));
        NMSUtils.setBit(this.standDataItem, 0, small);
        this.standDataItem.a(true);
    }

    public void setRotation(EulerAngle angle) {
        Vector3f nms = NMSUtils.toNMS(angle);
        // An equal rotation leaves the item unmarked.
        if (nms.equals(this.rotation))
            return;
        this.rotation = nms;
        this.rotationDataItem.a(nms);
        this.rotationDataItem.a(true);
    }

    public void setDisplay(FakeEntity.DisplaySlot slot) {
        if (this.display == slot)
            return;
        this.display = slot;
        if (this.lastOffset != null)
            this.lastOffset = this.display.getPivotOffset(this.isSmall, TMath.byteToRot(this.lastYaw));
        // A fresh item under the slot's pose key carries the current rotation and is marked, so
        // the next updateMeta sends it. The pose under the previous key keeps its last sent value
        // on the client.
        this.rotationDataItem = switch (slot) {
            case MAIN_HAND -> new DataWatcher.Item<>(DataAccessors.MAIN_ARM_POSE, this.rotation);
            case OFF_HAND -> new DataWatcher.Item<>(DataAccessors.OFF_ARM_POSE, this.rotation);
            default -> new DataWatcher.Item<>(DataAccessors.HEAD_POSE, this.rotation);
        };
        this.rotationDataItem.a(true);
    }

    /**
     * Spawns a real server armor stand with the fake's position, yaw, size, pose and item;
     * lastOffset stays null until updateOffset sets it, so a spawn or position update must run
     * first.
     */
    public void createRealRenderer(World world, ItemStack equipment) {
        WorldServer server = ((CraftWorld) world).getHandle();

        EntityArmorStand armor = new EntityArmorStand(EntityTypes.d, server);
        // Uses location plus the cached offset, the same spot the packets show.
        armor.a_(this.location.getX() + this.lastOffset.getX(), this.location.getY() + this.lastOffset.getY(), this.location.getZ() + this.lastOffset.getZ());
        // All three rotation calls take the cached yaw byte converted back by byteToRot, so the
        // real entity gets the byte-rounded yaw, not the original float.
        armor.r(TMath.byteToRot(this.lastYaw));
        armor.o(TMath.byteToRot(this.lastYaw));
        armor.n(TMath.byteToRot(this.lastYaw));
        armor.u(true);
        armor.t(this.isSmall());
        armor.e(true);
        armor.j(true);
        armor.a(this.rotation);
        armor.setItemSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(equipment), true);

        server.b(armor);
    }

    private List<DataWatcher.Item<?>> packData(boolean updateAll) {
        if (updateAll)
            return List.of(
                    this.commonDataItem,
                    this.airTickDataItem,
                    this.customNameDataItem,
                    this.customNameVisibleDataItem,
                    this.standDataItem,
                    this.rotationDataItem
            );

        List<DataWatcher.Item<?>> list = new ArrayList<>();
        this.addDirtyData(list, this.commonDataItem);
        this.addDirtyData(list, this.airTickDataItem);
        this.addDirtyData(list, this.customNameDataItem);
        this.addDirtyData(list, this.customNameVisibleDataItem);
        this.addDirtyData(list, this.standDataItem);
        this.addDirtyData(list, this.rotationDataItem);
        return list;
    }

    private void addDirtyData(List<DataWatcher.Item<?>> list, DataWatcher.Item<?> item) {
        // An item marked with a(true) is added once, and a(false) clears its mark, so each change
        // goes out in one partial update.
        if (item.c()) {
            list.add(item);
            item.a(false);
        }
    }

    /**
     * Same per-yaw caching as in FakeAreaEffectCloud; setSmall and setDisplay refresh the offset
     * themselves.
     */
    private void updateOffset(byte yaw) {
        if (this.lastYaw == yaw && this.lastOffset != null)
            return;
        this.lastYaw = yaw;
        this.lastOffset = this.display.getPivotOffset(this.isSmall, TMath.byteToRot(yaw));
    }
}
