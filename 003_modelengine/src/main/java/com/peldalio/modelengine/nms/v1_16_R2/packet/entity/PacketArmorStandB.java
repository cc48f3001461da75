/*
 * Drives one model part as an invisible marker armor stand with the part's item on its head,
 * riding an invisible area effect cloud, both shown to clients through packets. The constructor
 * links the armor stand to the cloud, spawn sends both entities and then the mount link, and
 * setPosition moves the pair by teleporting only the cloud while the armor stand's yaw goes out in
 * a separate look packet. eeqB holds the current head item for every equipment packet. Most
 * packets go to every online player in range of the owning modeled entity; spawn and despawn may
 * target one player.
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

import net.minecraft.server.v1_16_R2.EntityAreaEffectCloud;
import net.minecraft.server.v1_16_R2.EntityArmorStand;
import net.minecraft.server.v1_16_R2.EnumItemSlot;
import net.minecraft.server.v1_16_R2.ItemStack;
import net.minecraft.server.v1_16_R2.NetworkManager;
import net.minecraft.server.v1_16_R2.Packet;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R2.PacketPlayOutMount;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R2.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R2.Vector3f;
import net.minecraft.server.v1_16_R2.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_16_R2.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R2.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandB extends AbstractArmorStand {

    /**
     * A single HEAD pair holding ItemStack.b, shared by all instances and sent by
     * setItemVisibility(false) instead of eeqB.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.HEAD, ItemStack.b));

    private final ModeledEntity modeledEntity;
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;
    /**
     * Starts from the configured item; setItem replaces it and setMeta edits its meta in place.
     */
    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    /**
     * Always one pair after setSlot; packets get a copy, so a later clear() here cannot empty a
     * list a packet was given.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketArmorStandB(Location location, PartEntity model) {
        super(model);
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The cloud sits 0.375 below the armor stand's Y; at location Y 64 and offset 0 it is
        // placed at 63.625, and setPosition and isSimilar use the same shift.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375 + offset, location.getZ());
        // Radius, radius on use and radius per tick are all zero, so the cloud covers no area and
        // does not grow.
        cloud.setRadius(0.0f);
        cloud.setRadiusOnUse(0.0f);
        cloud.setRadiusPerTick(0.0f);
        // Very long duration for the vehicle the armor stand rides.
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));
        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.yaw = location.getYaw();
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        // Goes through setSlot so eeqB holds the head item before spawn runs.
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));
        // The link is made before any spawn, so the mount packet built from cloud in spawn already
        // includes ent.
        ent.startRiding(cloud);
        // Kept for sendPackets, which broadcasts to this modeled entity's players in range.
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        // Spawn, metadata and attribute packets for the armor stand come first, then the cloud's
        // spawn and metadata.
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        // Sent last in the batch, after both spawn packets, so both ids it names exist for the
        // receiver.
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);
        sendPackets(player, sel, emd, ua1, ua2, se, cemd, mount);

        if (isItemVisible()) {
            // Equipment is deferred to the ticker's delayed task; eeqB is copied when the task
            // runs, so it carries the head item current then.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
        }
    }

    @Override
    public void setPosition(Location location) {
        // Only position is compared here; yaw has its own check below, so a pure turn sends a look
        // packet without any teleport.
        if (!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            // Both entities are moved server-side, keeping the 0.375 gap, but only the cloud gets
            // a teleport packet.
            cloud.f(location.getX(), location.getY() + -0.375 + offset, location.getZ());
            ent.f(location.getX(), location.getY() + offset, location.getZ());
            PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);
            sendPackets(tpA);
        }
        // Yaw is compared in rotByte steps, so a turn from 10.0 to 10.5 (both step 7) sends
        // nothing.
        if (!isSimilarYaw(location.getYaw())) {
            ent.yaw = location.getYaw();
            // Carries only the yaw byte of ent, with pitch fixed at 0.
            PacketPlayOutEntity.PacketPlayOutEntityLook tpB = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(), rotByte(ent.yaw), (byte) 0, false);
            sendPackets(tpB);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // Converts radians to degrees per axis, so PI/2 on x becomes 90.0.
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
        // The copy is taken after the meta change, so the armor stand and eeqB both carry the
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
        // Both the cloud and the armor stand are destroyed in one packet, matching the two
        // entities spawn created.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Only ent is added to the server world; the cloud stays packet-only.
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
        // Clearing first keeps a single pair, so an equipment packet carries only the latest slot.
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
        // Compares against the cloud, which is the entity teleported; removing the -0.375 shift
        // and offset maps its Y back to location Y, e.g. 63.625 + 0.375 - 64 = 0 at offset 0.
        return Math.abs(cloud.locX() - location.getX()) < resolution
                && Math.abs(cloud.locY() - location.getY() - -0.375 - offset) < resolution
                && Math.abs(cloud.locZ() - location.getZ()) < resolution;
    }

    private boolean isSimilarYaw(float yaw) {
        // Both yaws go through the same rounding, so only a change of byte step counts as a turn.
        byte locRot = rotByte(yaw);
        byte yRot = rotByte(ent.yaw);
        return yRot == locRot;
    }

    private byte rotByte(float rot) {
        // 256 steps per full turn, truncated toward zero: 90 gives 64, 180 gives 128 which narrows
        // to -128, and 1.0 gives 0.
        return (byte) (rot * 256.0F / 360.0F);
    }

}
