/*
 * Drives one model part as an invisible, silent marker armor stand whose head slot shows the
 * part's item, updated mostly through packets. The constructor builds the server-side armor stand,
 * and spawn, setPosition, setRotation, setMeta and setItemVisibility turn its state into packets.
 * eeqB holds the current head item and feeds every equipment packet. Most packets go to every
 * online player in range of the owning modeled entity; spawn and despawn may target one player
 * instead.
 */
package com.peldalio.modelengine.nms.v1_16_R2.packet.entity;

import com.mojang.datafixers.util.Pair;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.v1_16_R2.EntityArmorStand;
import net.minecraft.server.v1_16_R2.EnumItemSlot;
import net.minecraft.server.v1_16_R2.ItemStack;
import net.minecraft.server.v1_16_R2.NetworkManager;
import net.minecraft.server.v1_16_R2.Packet;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R2.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R2.Vector3f;
import net.minecraft.server.v1_16_R2.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R2.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandA extends AbstractArmorStand {

    /**
     * A single HEAD pair holding ItemStack.b, shared by all instances and sent by
     * setItemVisibility(false) in place of eeqB.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.HEAD, ItemStack.b));

    private final ModeledEntity modeledEntity;
    private final EntityArmorStand ent;
    /**
     * Starts from the configured item; setItem replaces it and setMeta edits its meta in place.
     */
    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    /**
     * Always holds exactly one pair after setSlot; packets get a fresh copy, so a later clear()
     * here cannot empty a list a packet was given.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketArmorStandA(Location location, PartEntity model) {
        super(model);
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // Y is raised by the inherited offset; setPosition and isSimilar add and remove the same
        // offset so their comparisons line up.
        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.yaw = location.getYaw();
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        // Goes through setSlot rather than ent.setSlot so eeqB already holds the head item before
        // spawn runs.
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));
        // Kept for sendPackets, which broadcasts to this modeled entity's players in range.
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        // A null player makes sendPackets broadcast the spawn batch to everyone in range.
        sendPackets(player, sel, emd, ua1, ua2);

        if (isItemVisible()) {
            // Equipment is deferred to the ticker's delayed task; the copy of eeqB is taken when
            // the task runs, so it carries the head item current at that moment.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
        }
    }

    @Override
    public void setPosition(Location location) {
        // Nothing is sent when each axis moved less than movementResolution and the yaw maps to
        // the same byte; with resolution 0.05, a 0.03 step in x at unchanged yaw sends no
        // teleport.
        if (!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            ent.f(location.getX(), location.getY() + offset, location.getZ());
            ent.yaw = location.getYaw();
            // Built after ent is updated, so it carries the new coordinates and yaw.
            PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
            sendPackets(tp);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // Converts radians to degrees per axis, so a rotation of PI/2 on x becomes 90.0.
        Vector3f headPose = toNMS(rotation);
        ent.setHeadPose(headPose);
        if (!ent.getDataWatcher().a())
            return;
        // Unlike spawn, this metadata packet is built with false and goes to all players in range.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);

        sendPackets(metadata);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        this.item = item;
        // Passes the new stack's own meta so setMeta rebuilds eeqB and resends the head item.
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        item.setItemMeta(meta);
        // The copy is taken after the meta change, so both the armor stand and eeqB carry the
        // updated item.
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        // eeqB is updated even while hidden, so a later setItemVisibility(true) shows the newest
        // item.
        if (isItemVisible())
            sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        // Only the armor stand id is destroyed; a null player destroys it for everyone in range.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Adds ent to the server world, which spawn alone does not do.
        w.addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
        super.setItemVisibility(visible);
        PacketPlayOutEntityEquipment eeq;
        // Both branches broadcast: the current eeqB copy when shown, the shared empty list when
        // hidden.
        if (visible)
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

    /**
     * Internal
     */
    private void setSlot(EnumItemSlot slot, ItemStack item) {
        ent.setSlot(slot, item);
        // Clearing first keeps a single pair, so an equipment packet only ever carries the latest
        // slot.
        eeqB.clear();
        eeqB.add(new Pair<>(slot, item));
    }

    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange()) {
            // Null or offline players are skipped; each other player receives every packet in
            // argument order.
            if (pl == null || !pl.isOnline())
                continue;
            NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
            for (Packet<?> packet : packets)
                nm.sendPacket(packet);
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // spawn and despawn call this; a null player falls back to broadcasting.
        if (player == null)
            sendPackets(packets);
        else {
            NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
            for (Packet<?> packet : packets)
                nm.sendPacket(packet);
        }
    }

    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f(
                (float) Math.toDegrees(old.getX()),
                (float) Math.toDegrees(old.getY()),
                (float) Math.toDegrees(old.getZ()));
    }

    private boolean isSimilar(Location location, double resolution) {
        byte locRot = rotByte(location.getYaw());
        byte yRot = rotByte(ent.yaw);
        // ent stores Y with offset added, so offset is subtracted before comparing with the raw
        // location.
        return Math.abs(ent.locX() - location.getX()) < resolution
                && Math.abs(ent.locY() - location.getY() - offset) < resolution
                && Math.abs(ent.locZ() - location.getZ()) < resolution
                && yRot == locRot;
    }

    private byte rotByte(float rot) {
        // 256 steps per full turn, truncated toward zero: 90 gives 64, 180 gives 128 which narrows
        // to -128, and 1.0 gives 0, so yaw changes inside one step of about 1.4 degrees do not
        // count.
        return (byte) (rot * 256.0F / 360.0F);
    }

}
