/*
 * Shows one model part to players as an armor stand that exists only through packets. The
 * constructor builds the entity and its single equipment slot from the configured item. After
 * that, each setter changes that entity or the item and sends a packet built from the current
 * state. spawn and despawn target one player, or every player in range of the modeled entity when
 * given null; the other senders go to everyone in range. setPosition sends nothing when the move
 * stays within the configured movement resolution and the yaw byte is unchanged.
 */
package com.peldalio.modelengine.nms.v1_18_R2.packet.entity;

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
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.item.ItemStack;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandA extends AbstractArmorStand {

    /**
     * Sent in place of slots while the item is hidden, and built with the same slot constant that
     * setSlot fills.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty
            = Collections.singletonList(new Pair<>(EnumItemSlot.f, ItemStack.b));
    private final ModeledEntity modeledEntity;
    private final EntityArmorStand armorStand;

    /**
     * Starts as a copy of the configured item. setItem replaces it and setMeta edits its meta, and
     * the NMS copy in slots is rebuilt from it each time.
     */
    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    /**
     * Holds exactly one pair once the constructor has run, because setSlot clears the list before
     * adding.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> slots = new ArrayList<>();

    public PacketArmorStandA(Location spawnLoc, PartEntity partEntity) {
        super(partEntity);

        WorldServer world = ((CraftWorld) spawnLoc.getWorld()).getHandle();
        // The stored Y includes offset from the superclass. setPosition adds it the same way and
        // isSimilar subtracts it, so all three must stay in step.
        armorStand = new EntityArmorStand(world,
                spawnLoc.getX(), spawnLoc.getY() + offset, spawnLoc.getZ());
        armorStand.o(spawnLoc.getYaw());
        armorStand.l(spawnLoc.getYaw());
        armorStand.j(true);
        armorStand.t(true);
        armorStand.d(true);
        armorStand.a(isSmall);

        // This runs before modeledEntity is assigned, which works because setSlot sends nothing.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));

        modeledEntity = partEntity.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        // The spawn, metadata and attribute packets go out together in this order, to one player
        // or, for null, to everyone in range.
        PacketPlayOutSpawnEntityLiving livingSpawn = new PacketPlayOutSpawnEntityLiving(armorStand);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(
                armorStand.ae(), armorStand.ai(), true);
        PacketPlayOutUpdateAttributes updateAttributes = new PacketPlayOutUpdateAttributes(
                armorStand.ae(), armorStand.eq().b());

        PacketPlayOutUpdateAttributes updateAttributes2 = new PacketPlayOutUpdateAttributes(
                armorStand.ae(), armorStand.eq().b());

        sendPackets(player,
                livingSpawn,
                metadata,
                updateAttributes,
                updateAttributes2);

        // Visibility is checked now, but the slots are copied only when the delayed task runs, so
        // an item set in between is the one that gets sent.
        if (isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment equipment = new PacketPlayOutEntityEquipment(armorStand.ae(), new ArrayList<>(slots));
                sendPackets(player, equipment);
            });
    }

    @Override
    public void setPosition(Location loc) {
        // When every axis is within movementResolution and both yaw bytes match, neither the local
        // entity nor any client is updated.
        if (!isSimilar(loc, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            armorStand.g(loc.getX(), loc.getY() + offset, loc.getZ());
            armorStand.o(loc.getYaw());
            armorStand.l(loc.getYaw());
            PacketPlayOutEntityTeleport armorStandTeleport = new PacketPlayOutEntityTeleport(armorStand);
            sendPackets(armorStandTeleport);
        }
    }

    @Override
    public void setRotation(EulerAngle eulerAngle) {
        // Bukkit EulerAngle components are radians and toNMS turns them into degrees, so PI/2
        // reaches the armor stand as 90.
        Vector3f nmsAngle = toNMS(eulerAngle);
        armorStand.a(nmsAngle);
        if (!armorStand.ai().a())
            return;

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(
                armorStand.ae(), armorStand.ai(), false);
        sendPackets(metadata);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        this.item = item;
        // The new item's own meta is applied back so that setMeta alone rebuilds the slot and
        // sends the equipment packet.
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        this.item.setItemMeta(meta);
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        // The slot list is copied so the packet keeps the current pair even after a later setSlot
        // clears the list. The packet is built even while hidden but is sent only when visible.
        PacketPlayOutEntityEquipment equipment = new PacketPlayOutEntityEquipment(armorStand.ae(), new ArrayList<>(slots));
        if (isItemVisible())
            sendPackets(equipment);
    }

    @Override
    public void despawn(Player player) {
        // With a null player the destroy packet goes to everyone in range.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(armorStand.ae());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(World world) {
        ((net.minecraft.world.level.World)((CraftWorld) world).getHandle()).b(armorStand);
    }

    @Override
    public int getId() {
        return armorStand.ae();
    }

    @Override
    public void setItemVisibility(boolean itemVisibility) {
        super.setItemVisibility(itemVisibility);
        // This goes to everyone in range either way: hiding sends the empty pair, and showing
        // resends the current item.
        PacketPlayOutEntityEquipment equipment = itemVisibility ?
                new PacketPlayOutEntityEquipment(armorStand.ae(), new ArrayList<>(slots)) :
                new PacketPlayOutEntityEquipment(armorStand.ae(), empty);
        sendPackets(equipment);
    }

    @Override
    public ItemMeta getMeta() {
        return this.item.getItemMeta();
    }

    /**
     * The pair is replaced rather than appended, which keeps slots at one entry.
     */
    private void setSlot(EnumItemSlot slot, ItemStack stack) {
        slots.clear();
        slots.add(new Pair<>(slot, stack));
    }

    private void sendPackets(Packet<?>... packets) {
        for (Player viewer : modeledEntity.getPlayerInRange()) {
            // Null or offline entries are skipped, so getHandle is never called on them.
            if (viewer == null || !viewer.isOnline())
                continue;
            NetworkManager connection = ((CraftPlayer) viewer).getHandle().b.a();
            for (Packet<?> packet : packets)
                connection.a(packet);
        }
    }

    private void sendPackets(Player viewer, Packet<?>... packets) {
        // A null viewer means all players in range, which is how spawn and despawn broadcast.
        if (viewer == null) {
            sendPackets(packets);
            return;
        }

        NetworkManager connection = ((CraftPlayer) viewer).getHandle().b.a();
        for (Packet<?> packet : packets)
            connection.a(packet);
    }

    private Vector3f toNMS(EulerAngle eulerAngle) {
        return new Vector3f((float) Math.toDegrees(eulerAngle.getX()), (float) Math.toDegrees(eulerAngle.getY()), (float) Math.toDegrees(eulerAngle.getZ()));
    }

    private boolean isSimilar(Location loc, double precision) {
        // Each axis must differ by strictly less than precision, and both stored yaws must equal
        // the new yaw byte. For example, with precision 0.1, x 10.0 against 10.05 and yaw 90
        // against 90.5 (both 64) count as similar.
        byte yaw = rotByte(loc.getYaw());
        byte hYaw = rotByte(armorStand.dn());
        byte rYaw = rotByte(armorStand.ce());
        return (Math.abs(armorStand.dc() - loc.getX()) < precision
                && Math.abs(armorStand.de() - loc.getY() - offset) < precision
                && Math.abs(armorStand.di() - loc.getZ()) < precision)
                && hYaw == yaw
                && rYaw == yaw;
    }
    private byte rotByte(float rot) {
        // 360 degrees map to 256 steps. 90 gives 64, and 360 gives 256, which the byte cast wraps
        // to 0, the same as 0 degrees.
        return (byte)(rot * 256.0F / 360.0F);
    }
}
