/*
 * Shows one model part to players as an invisible, silent marker armor stand that wears the
 * configured item on its head. The NMS stand is held to build spawn, teleport, metadata and
 * equipment packets, and eeqB mirrors its head slot so that equipment packets can be rebuilt after
 * each setSlot. Updates go to every online player in the modeled entity's range. spawn and despawn
 * target one player, or all of those players when given null.
 */
package com.peldalio.modelengine.nms.v1_16_R3.packet.entity;

import com.mojang.datafixers.util.Pair;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.v1_16_R3.EntityArmorStand;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.ItemStack;
import net.minecraft.server.v1_16_R3.NetworkManager;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R3.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R3.Vector3f;
import net.minecraft.server.v1_16_R3.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandA extends AbstractArmorStand {

    /**
     * A single-entry list that puts ItemStack.b in the HEAD slot. It is sent instead of eeqB while
     * the item is hidden.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.HEAD, ItemStack.b));

    private final ModeledEntity modeledEntity;
    private final EntityArmorStand ent;

    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    /**
     * Holds the current head-slot pair, which setSlot rewrites. Each packet gets its own copy,
     * made when that packet is built.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketArmorStandA(Location location, PartEntity model) {
        super(model);

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The stand is raised by the inherited offset, and isSimilar subtracts the same offset
        // when it compares positions.
        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.yaw = location.getYaw();

        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);

        // Setting the slot here fills eeqB before any spawn, so the first equipment packet already
        // carries the item.
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));

        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {

        PacketPlayOutSpawnEntityLiving sel              = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd                 = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1               = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes ua2               = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());

        // These are sent in this order to the one player, or to everyone in range when player is
        // null.
        sendPackets(player, sel, emd, ua1, ua2);

        if(isItemVisible()) {
            // Equipment is not part of the spawn batch. A task queued on the model ticker builds
            // the packet from eeqB when it runs, so it carries whatever item is set by then.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
        }
    }

    @Override
    public void setPosition(Location location) {

        // Nothing is sent while the stand is within movementResolution on every axis and its yaw
        // maps to the same rotation byte. Otherwise the stand's position and yaw are updated and
        // one teleport goes to all viewers.
        if(!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            ent.f(location.getX(), location.getY() + offset, location.getZ());
            ent.yaw = location.getYaw();
            PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
            sendPackets(tp);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {

        // EulerAngle radians become degrees for the head pose. No metadata is sent when the data
        // watcher's a() returns false.
        Vector3f headPose = toNMS(rotation);
        ent.setHeadPose(headPose);
        if(!ent.getDataWatcher().a())
            return;
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {

        // setMeta writes into the stored stack, so the stack passed in here is changed too. It
        // also rebuilds the head slot and sends equipment while the item is visible.
        this.item = item;
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {

        item.setItemMeta(meta);
        // The NMS copy is taken after the meta is applied. The slot is rebuilt even while the item
        // is hidden, so a later setItemVisibility(true) shows the new item.
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));
        PacketPlayOutEntityEquipment eeq    = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        if(isItemVisible())
            sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {

        // Destroys only the stand's id, for the given player or for everyone in range when player
        // is null.
        PacketPlayOutEntityDestroy destroy  = new PacketPlayOutEntityDestroy(new int[] {ent.getId()});
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {

        World w = ((CraftWorld) world).getHandle();
        // Adds the stand to the server world instead of sending packets.
        w.addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {

        // The superclass records the visibility first. Then the matching equipment is sent to all
        // viewers, whether or not the visibility changed.
        super.setItemVisibility(visible);
        PacketPlayOutEntityEquipment eeq;
        if(visible)
            eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        else
            eeq = new PacketPlayOutEntityEquipment(ent.getId(), empty);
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

    // Keeps a copy of the equipped slot for building equipment packets
    private void setSlot(EnumItemSlot slot, ItemStack item) {

        ent.setSlot(slot, item);
        eeqB.clear();
        eeqB.add(new Pair<>(slot, item));
    }

    private void sendPackets(Packet<?>... packets) {

        // Null and offline entries from getPlayerInRange are skipped. Each remaining player gets
        // every packet in argument order.
        for(Player pl : modeledEntity.getPlayerInRange()) {
            if(pl == null || !pl.isOnline())
                continue;
            NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
            for(Packet<?> packet : packets)
                nm.sendPacket(packet);
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {

        // A null player falls back to the broadcast overload.
        if(player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for(Packet<?> packet : packets)
            nm.sendPacket(packet);
    }

    private Vector3f toNMS(EulerAngle old) {

        // Example: an X angle of π/2 radians gives a head pose X of 90.0.
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    private boolean isSimilar(Location location, double resolution) {

        // Yaw is compared by rotation byte, so small turns are ignored: 1.0 degree gives 0.71,
        // which truncates to 0, the same byte as 0 degrees. Distances use strict less-than, so a
        // move of exactly the resolution counts as movement.
        byte locRot = rotByte(location.getYaw());
        byte yRot   = rotByte(ent.yaw);

        return Math.abs(ent.locX() - location.getX()) < resolution &&
                Math.abs(ent.locY() - location.getY() - offset) < resolution &&
                Math.abs(ent.locZ() - location.getZ()) < resolution &&
                yRot == locRot;
    }

    private byte rotByte(float rot) {

        // Scales 360 degrees to 256 steps and truncates. For example, 90 gives 64, and both 270
        // and -90 give -64 after the byte cast.
        return (byte) (rot * 256.0f / 360.0f);
    }
}
