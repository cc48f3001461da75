/*
 * Shows one visual-effect part as two packet-driven entities: an invisible marker armor stand
 * wearing an item on its head, riding an invisible zero-radius area-effect cloud. The constructor
 * builds both at the parent entity's location and stores the head item in a one-entry equipment
 * list. spawn sends the spawn, metadata, attribute and mount packets, then queues the equipment
 * packet on the model ticker. setPosition moves the pair by teleporting the cloud, and setRotation
 * and the item setters resend only the changed state. Packets go to one given player or, when none
 * is given, to each player in the parent's getPlayerInRange.
 */
package com.peldalio.modelengine.nms.v1_16_R2.packet.entity;

import com.mojang.datafixers.util.Pair;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.vfx.VFXEntity;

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
import net.minecraft.server.v1_16_R2.WorldServer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R2.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R2.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketVFXB extends AbstractArmorStand {

    /**
     * Equipment list sent in place of the real head item while the item is hidden, pairing HEAD
     * with the constant ItemStack.b.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.HEAD, ItemStack.b));

    private final VFXEntity entity;
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    /**
     * Holds exactly one pair, the current head item, replaced by setSlot; packets always get a
     * copy, so clearing this list later leaves a packet already built unchanged.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketVFXB(VFXEntity parent) {
        super(parent.getModel().getOption("small"));
        entity = parent;
        Location loc = parent.getEntity().getLocation();
        WorldServer world = ((CraftWorld)loc.getWorld()).getHandle();
        // The cloud sits 0.375 below the stand; isSimilar undoes this same shift of -0.375 plus
        // offset when comparing positions.
        cloud = new EntityAreaEffectCloud(world, loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());
        // Zero radius and growth with a 10000000-tick duration keep the cloud from spreading or
        // expiring while the part lives.
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(world, loc.getX(), loc.getY() + offset, loc.getZ());
        ent.yaw = loc.getYaw();
        ent.setHeadRotation(loc.getYaw());
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));

        // The stand rides the cloud, so moving the cloud carries the stand; the mount packet in
        // spawn tells clients about this link.
        ent.startRiding(cloud);
    }

    @Override
    public void spawn(Player p) {
        PacketPlayOutSpawnEntityLiving spawnLiving = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata metaLiving = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes atb = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes disA = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());

        PacketPlayOutSpawnEntity spawnBarrier = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata metaBarrier = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);

        // The stand and cloud must both exist on the client before the mount packet, so it is sent
        // last.
        sendPackets(p, spawnLiving, metaLiving, atb, disA, spawnBarrier, metaBarrier, mount);
        if (isItemVisible()) {
            // The equipment copy is taken when the delayed task runs, so it reflects the head item
            // at that time, not at spawn.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(p, eeq);
            });
        }
    }

    @Override
    public void setPosition(Location loc) {
        // Moves only when some axis differs by at least movementResolution; with resolution 0.1, a
        // 0.05 step on X alone sends nothing.
        if (!isSimilar(loc, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            cloud.f(loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());
            ent.f(loc.getX(), loc.getY() + offset, loc.getZ());

            // Only the cloud is teleported; the stand follows as its passenger, while ent.f keeps
            // the server-side stand position in step.
            PacketPlayOutEntityTeleport tele = new PacketPlayOutEntityTeleport(cloud);
            sendPackets(tele);
        }

        // Yaw is compared in byte steps of 256 per turn, so changes under about 1.4 degrees send
        // no look packet.
        if (!isSimilarYaw(loc.getYaw())) {
            ent.yaw = loc.getYaw();
            ent.setHeadRotation(loc.getYaw());
            PacketPlayOutEntity.PacketPlayOutEntityLook rot = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(), rotByte(ent.yaw), (byte)0, false);
            sendPackets(rot);
        }
    }

    @Override
    public void setRotation(EulerAngle angle) {
        Vector3f nms = toNMS(angle);
        ent.setHeadPose(nms);

        // When the data watcher's a() check is false the head pose is not sent; otherwise a
        // non-full metadata packet goes out.
        if (!ent.getDataWatcher().a())
            return;

        PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(meta);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        this.item = item;
        // setMeta applies the meta to the new item and broadcasts it while the item is visible.
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        // The NMS head slot holds a copy of item, so any later change to item needs another
        // setMeta to reach clients.
        item.setItemMeta(meta);
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));
        if (!isItemVisible())
            return;
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        sendPackets(eeq);
    }

    @Override
    public void despawn(Player p) {
        // Both entity ids are removed in one destroy packet.
        PacketPlayOutEntityDestroy kill = new PacketPlayOutEntityDestroy(new int[]{cloud.getId(), ent.getId()});
        sendPackets(p, kill);
    }

    /**
     * Adds only the stand to the server world; the cloud stays packet-only.
     */
    @Override
    public void spawnToWorld(World world) {
        ((CraftWorld)world).getHandle().addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
        // Broadcasts either the real head item or the placeholder list to every player in range.
        super.setItemVisibility(visible);
        PacketPlayOutEntityEquipment eeq;
        if (visible) {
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

    /**
     * Clearing first keeps the list at a single entry.
     */
    private void setSlot(EnumItemSlot slot, ItemStack item) {
        eeqB.clear();
        eeqB.add(new Pair<>(slot, item));
    }

    private void sendPackets(Packet<?>... pac) {
        for (Player p : entity.getPlayerInRange()) {
            NetworkManager conn = ((CraftPlayer)p).getHandle().playerConnection.networkManager;
            for (Packet<?> packet : pac)
                conn.sendPacket(packet);
        }
    }

    private void sendPackets(Player p, Packet<?>... pac) {
        // A null player means broadcast, so spawn(null) or despawn(null) reaches every player in
        // range.
        if (p == null) {
            sendPackets(pac);
        } else {
            NetworkManager conn = ((CraftPlayer)p).getHandle().playerConnection.networkManager;
            for (Packet<?> packet : pac)
                conn.sendPacket(packet);
        }
    }

    private Vector3f toNMS(EulerAngle angle) {
        // EulerAngle is in radians while the pose takes degrees; an X of π/2 becomes 90.
        return new Vector3f((float)Math.toDegrees(angle.getX()), (float)Math.toDegrees(angle.getY()), (float)Math.toDegrees(angle.getZ()));
    }

    private boolean isSimilar(Location loc, double threshold) {
        // The cloud's Y is loc.Y - 0.375 + offset, so subtracting -0.375 and offset gives zero
        // when unmoved.
        return Math.abs(cloud.locX() - loc.getX()) < threshold &&
                Math.abs(cloud.locY() - loc.getY() - -0.375 - offset) < threshold &&
                Math.abs(cloud.locZ() - loc.getZ()) < threshold;
    }

    private boolean isSimilarYaw(float yaw) {
        byte target = rotByte(yaw);
        byte bodyYaw = rotByte(ent.yaw);
        byte headYaw = rotByte(ent.getHeadRotation());
        // Both body yaw and head rotation must already match the target, or the look packet is
        // resent.
        return bodyYaw == target && headYaw == target;
    }

    private byte rotByte(float yaw) {
        // Maps degrees to 1/256 turns with a narrowing cast: 90 gives 64, while 180 gives 128,
        // which wraps to -128, and 270 gives -64.
        return (byte)(yaw * 256.0F / 360.0F);
    }
}
