/*
 * Shows one model part as an armor stand that exists only in packets unless spawnToWorld adds it
 * to the world. The constructor prepares an invisible, silent marker EntityArmorStand and fills
 * the eeqB equipment cache through setSlot. spawn, setPosition, setRotation and the item methods
 * then read that entity's state into packets. Each packet goes either to one player or, through
 * the broadcast sendPackets, to every online player the modeled entity reports in range. Teleports
 * are sent only when isSimilar finds that the stand moved or turned enough.
 */
package com.peldalio.modelengine.nms.v1_17_R1.packet.entity;

import com.mojang.datafixers.util.Pair;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Vector3f;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandA extends AbstractArmorStand {

    /**
     * Sent instead of eeqB when the item is hidden; built once and shared by all instances.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair(EnumItemSlot.f, ItemStack.b));

    private final ModeledEntity modeledEntity;
    private final EntityArmorStand ent;
    /**
     * A separate stack made from the configured item, so setMeta edits only this part's item.
     */
    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    /**
     * Holds the single slot pair last set by setSlot. Packets get a copy of it, so a later clear
     * does not change a queued packet.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketArmorStandA(Location location, PartEntity model) {
        super(model);

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The stand sits offset above the location, and isSimilar subtracts offset again when
        // comparing.
        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.setYRot(location.getYaw());
        ent.setHeadRotation(location.getYaw());
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        // Fills eeqB before any spawn can read it.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        modeledEntity = model.getActiveModel().getModeledEntity();
    }


    @Override
    public void spawn(Player player) {
        // A null player makes sendPackets broadcast to everyone in range. The attribute packet is
        // sent twice with the same content.
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        sendPackets(player, sel, emd, ua1, ua2);
        if(isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                // The equipment packet is built when the task runs, so it carries the item current
                // at that time, not at spawn.
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
    }

    @Override
    public void setPosition(Location location) {
        // Example: with resolution 0.1, a move of 0.05 on every axis with an unchanged yaw byte
        // sends nothing, while a 0.2 step on any axis sends a teleport.
        if (!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            ent.g(location.getX(), location.getY() + offset, location.getZ());
            ent.setYRot(location.getYaw());
            ent.setHeadRotation(location.getYaw());
            // The teleport is read from ent, so the calls above have to run before it.
            PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
            sendPackets(tp);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        Vector3f headPose = toNMS(rotation);
        ent.setHeadPose(headPose);

        if (!ent.getDataWatcher().a())
            return;

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        // Replaces the item, then reuses setMeta to refresh the slot and broadcast it while visible.
        this.item = item;
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        // Changes the meta of the current item in place, then caches an NMS copy and, while the
        // item is visible, broadcasts it to players in range.
        item.setItemMeta(meta);
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        // Built even while hidden but sent only when the item is visible; a hidden item stays
        // cached in eeqB for setItemVisibility.
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        if(isItemVisible())
            sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        // Only the stand id is destroyed, matching the single entity that spawn creates.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Unlike the packet paths, this puts ent into the server world itself.
        w.addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
        super.setItemVisibility(visible);
        PacketPlayOutEntityEquipment eeq;
        // Visible sends the cached item and hidden sends the shared empty list, both to every
        // player in range.
        if(visible) {
            eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        } else {
            eeq = new PacketPlayOutEntityEquipment(ent.getId(), empty);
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

    private void setSlot(EnumItemSlot slot, ItemStack item) {
        ent.setSlot(slot, item);
        eeqB.clear();
        eeqB.add(new Pair(slot, item));
    }

    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange()) {
            // Null or offline entries are skipped, and each remaining player gets all packets in
            // the order given.
            if (pl == null || !pl.isOnline())
                continue;
            NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
            for (Packet<?> packet : packets) {
                nm.sendPacket(packet);
            }

        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // Null means there is no single target, so the call falls back to the broadcast.
        if (player == null) {
            sendPackets(packets);
            return;
        }

        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for (Packet<?> packet : packets) {
            nm.sendPacket(packet);
        }
    }

    private Vector3f toNMS(EulerAngle old) {
        // EulerAngle holds radians while the head pose takes degrees: an x of π/2 becomes 90.0.
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    private boolean isSimilar(Location location, double resolution) {
        byte locRot = rotByte(location.getYaw());
        byte yRot = rotByte(ent.getYRot());
        // Yaws are compared as packet bytes, so turns smaller than about 1.4 degrees can map to
        // the same byte and be skipped.
        byte yHeadRot = rotByte(ent.getHeadRotation());
        return Math.abs(ent.locX() - location.getX()) < resolution
                && Math.abs(ent.locY() - location.getY() - offset) < resolution
                && Math.abs(ent.locZ() - location.getZ()) < resolution
                && yRot == locRot
                && yHeadRot == locRot;
    }

    private byte rotByte(float rot) {
        // Scales 360 degrees to 256 steps and truncates: 90 gives 64, and 270 gives 192, which
        // wraps to -64, the same byte as -90.
        return (byte)(rot * 256.0F / 360.0F);
    }
}
