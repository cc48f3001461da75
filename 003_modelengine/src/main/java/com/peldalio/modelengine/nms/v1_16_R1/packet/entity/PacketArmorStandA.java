/*
 * Shows one model part to players as a client-only armor stand wearing the part's item on its
 * head. The constructor builds an invisible, silent marker stand raised by offset and fills the
 * head slot. Spawn and despawn target one player, or everyone online in the modeled entity's range
 * when given null. Position, rotation and item changes go to all in range. eeqB mirrors the head
 * equipment for every equipment packet, and moves are throttled by the configured movement
 * resolution and a byte-quantized yaw.
 */
package com.peldalio.modelengine.nms.v1_16_R1.packet.entity;

import com.mojang.datafixers.util.Pair;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.v1_16_R1.EntityArmorStand;
import net.minecraft.server.v1_16_R1.EnumItemSlot;
import net.minecraft.server.v1_16_R1.ItemStack;
import net.minecraft.server.v1_16_R1.NetworkManager;
import net.minecraft.server.v1_16_R1.Packet;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R1.Vector3f;
import net.minecraft.server.v1_16_R1.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandA extends AbstractArmorStand {

    /**
     * Sent in place of the real equipment when the item is hidden; the stand's head slot and eeqB
     * keep the item so it can be shown again.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.HEAD, ItemStack.b));

    private final ModeledEntity modeledEntity;

    private final EntityArmorStand ent;

    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    /**
     * setSlot rebuilds this to hold exactly one pair, and each packet is built from a fresh copy
     * of it.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketArmorStandA(Location location, PartEntity model) {
        super(model);

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The stand sits offset above the location; setPosition and isSimilar apply the same
        // offset, so all three must change together.
        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.yaw = location.getYaw();
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));

        modeledEntity = model.getActiveModel().getModeledEntity();

    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        sendPackets(player, sel, emd, ua1, ua2);

        if(isItemVisible()) {
            // The equipment packet leaves with a ticker delayed task instead of the spawn batch,
            // and the lambda reads eeqB when it runs, so an item set in between is the one sent.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
        }
    }

    @Override
    public void setPosition(Location location) {
        // No teleport is sent while each axis moved less than movementResolution and the yaw
        // rounds to the same byte, so small jitter sends nothing.
        if(!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            ent.f(location.getX(), location.getY() + offset, location.getZ());
            ent.yaw = location.getYaw();

            PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
            sendPackets(tp);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        Vector3f headPose = toNMS(rotation);
        ent.setHeadPose(headPose);

        if(!ent.getDataWatcher().a())
            return;

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        // The new stack replaces the old one and its own meta is pushed through setMeta, so the
        // head slot and viewers update along one path.
        this.item = item;
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        item.setItemMeta(meta);
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));
        // The head slot and eeqB are updated even while hidden, so a later setItemVisibility(true)
        // sends the newest item.
        if(!isItemVisible())
            return;
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();

        w.addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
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

    private void setSlot(EnumItemSlot slot, ItemStack item) {
        ent.setSlot(slot, item);
        eeqB.clear();
        eeqB.add(new Pair<>(slot, item));
    }

    private void sendPackets(Packet<?>... packets) {
        // Null entries and offline players in the range list are skipped.
        for(Player pl : modeledEntity.getPlayerInRange()) {
            if(pl == null || !pl.isOnline())
                continue;

            NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
            for(Packet<?> packet : packets) {
                nm.sendPacket(packet);
            }
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // With no target player the packets go to everyone in range instead.
        if(player == null) {
            sendPackets(packets);
            return;
        }

        NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for(Packet<?> packet : packets) {
            nm.sendPacket(packet);
        }
    }

    private Vector3f toNMS(EulerAngle old) {
        // Bukkit Euler angles are radians while the head pose takes degrees, e.g. an x of π/2
        // becomes 90.
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    private boolean isSimilar(Location location, double resolution) {
        byte locRot = rotByte(location.getYaw());
        byte yRot = rotByte(ent.yaw);

        // ent stores y plus offset, so offset is subtracted back before comparing with the
        // requested location.
        return Math.abs(ent.locX() - location.getX()) < resolution &&
                Math.abs(ent.locY() - location.getY() - offset) < resolution &&
                Math.abs(ent.locZ() - location.getZ()) < resolution &&
                yRot == locRot;
    }

    private byte rotByte(float rot) {
        // Maps degrees onto 256 steps: 90 gives 64 and 1.0 gives 0, so a yaw change under about
        // 1.4 degrees counts as unchanged; 180 gives 128, which wraps to -128 in the byte cast.
        return (byte) (rot * 256.0F / 360.0F);
    }

}
