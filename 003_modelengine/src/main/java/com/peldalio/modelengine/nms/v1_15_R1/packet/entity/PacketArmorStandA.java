/*
 * Shows one model part as an armor stand that lives mostly as packets. The constructor builds an
 * invisible, silent, gravity-free marker stand carrying the configured item in its head slot.
 * spawn and despawn go to one player, or to every in-range player of the owning modeled entity
 * when the player is null. Position, rotation, item and visibility changes update the server-side
 * stand and broadcast to all in-range players. The marker flag is turned off at once inside an
 * occluding block and turned back on only after a configured number of moves outside one.
 */
package com.peldalio.modelengine.nms.v1_15_R1.packet.entity;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;

import net.minecraft.server.v1_15_R1.EntityArmorStand;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.NBTTagCompound;
import net.minecraft.server.v1_15_R1.NetworkManager;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_15_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_15_R1.Vector3f;
import net.minecraft.server.v1_15_R1.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandA extends AbstractArmorStand {
    private final ModeledEntity modeledEntity;

    private final EntityArmorStand ent;
    private ItemStack item;
    private final EnumItemSlot slot;
    private net.minecraft.server.v1_15_R1.ItemStack nmsItem;

    /**
     * Counts consecutive setPosition calls made outside occluding blocks while the marker flag is
     * off; it resets to 0 whenever the flag changes.
     */
    private int markerTick;

    public PacketArmorStandA(Location location, PartEntity model) {
        super(model);
        this.item = new ItemStack(ModelEngineAPI.api.getConfigManager().item);
        this.slot = EnumItemSlot.HEAD;
        this.markerTick = 0;
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The inherited offset raises the stand above the requested location; setPosition applies
        // the same offset.
        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.yaw = location.getYaw();
        ent.setNoGravity(true);
        NBTTagCompound tag = new NBTTagCompound();
        ent.b(tag);
        // The DisabledSlots value goes in through the tag that ent.b fills and ent.a then reads.
        tag.setInt("DisabledSlots", 4144959);
        ent.a(tag);
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        // nmsItem is a copy taken now, so later edits to item reach clients only after setMeta
        // rebuilds it.
        setSlot(CraftItemStack.asNMSCopy(item));
        // Resolved once; sendPackets without a player broadcasts to this modeled entity's in-range
        // players.
        this.modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        // Full metadata (true) is sent on spawn, while later updates send only changed values
        // (false).
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());
        sendPackets(player, sel, emd, ua1, ua2);
        // The equipment packet waits for a ticker delayed task and reads nmsItem when it runs, so
        // it carries the item current at that moment.
        if (isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), slot, nmsItem);
                sendPackets(player, eeq);
            });
    }

    @Override
    public void setPosition(Location location) {
        // Cloning keeps the caller's Location unchanged; pitch is always sent as 0.
        location = location.clone().add(0, offset, 0);
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), 0.0F);
        ent.yaw = location.getYaw();
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
        PacketPlayOutEntityMetadata emd = null;
        // Occlusion is tested at the offset position. With a configured markerTick of 3, the
        // marker comes back on the fourth consecutive call outside an occluding block, when the
        // count reaches 4 > 3.
        if (ent.isMarker() && location.getBlock().getType().isOccluding()) {
            markerTick = 0;
            ent.setMarker(false);
            emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        } else if (!ent.isMarker() && !location.getBlock().getType().isOccluding()) {
            ++markerTick;
            if (markerTick > ModelEngineAPI.api.getConfigManager().markerTick) {
                markerTick = 0;
                ent.setMarker(true);
                emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
            }
        }
        // Metadata goes out before the teleport, so the marker change comes first in the packet
        // order.
        if (emd != null) {
            sendPackets(emd, tp);
        } else {
            sendPackets(tp);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // Radians become degrees, so a rotation of π/2 becomes a head pose of 90.
        Vector3f headPose = toNMS(rotation);
        ent.setHeadPose(headPose);
        // No metadata packet is sent when a() on the data watcher returns false.
        if (!ent.getDataWatcher().a())
            return;
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setItem(ItemStack item) {
        this.item = item;
        // The passed stack becomes the stored item, and setMeta then writes its meta back and
        // resends it while the item is visible.
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        // The stored item is changed in place and nmsItem is rebuilt even while hidden, so a later
        // spawn or visibility change sends the new item.
        this.item.setItemMeta(meta);
        setSlot(CraftItemStack.asNMSCopy(item));
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), this.slot, this.nmsItem);
        if (isItemVisible())
            sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        // A null player broadcasts the destroy to everyone in range.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[]{ent.getId()});
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Unlike the other methods, this adds the real stand to the server world instead of
        // sending packets.
        w.addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
        // Hiding sends ItemStack.a in place of nmsItem while the stored item is kept, so showing
        // again resends it. The packet is sent even when visibility did not change.
        super.setItemVisibility(visible);
        PacketPlayOutEntityEquipment eeq;
        if (visible) {
            eeq = new PacketPlayOutEntityEquipment(ent.getId(), this.slot, this.nmsItem);
        } else {
            eeq = new PacketPlayOutEntityEquipment(ent.getId(), this.slot, net.minecraft.server.v1_15_R1.ItemStack.a);
        }
        sendPackets(eeq);
    }

    @Override
    public ItemMeta getMeta() {
        return item.getItemMeta();
    }

    @Override
    public int getId() {
        return ent.getId();
    }

    private void setSlot(net.minecraft.server.v1_15_R1.ItemStack item) {
        this.nmsItem = item;
    }

    /**
     * Null or offline players in the range list are skipped.
     */
    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl == null || !pl.isOnline())
                continue;
            NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
            for (Packet<?> packet : packets)
                nm.sendPacket(packet);
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player means broadcasting to the whole range.
        if (player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for (Packet<?> packet : packets)
            nm.sendPacket(packet);
    }

    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }
}
