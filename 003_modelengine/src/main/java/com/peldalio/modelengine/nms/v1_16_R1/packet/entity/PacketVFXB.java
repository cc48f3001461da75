/*
 * Shows a VFX model part to players through packets: an invisible marker armor stand wearing the
 * configured item on its head rides an invisible, zero-radius area effect cloud, so clients move
 * the stand along with the cloud. The constructor builds both entities and links them, and spawn
 * sends their spawn, metadata and mount packets. Later calls send teleports for the cloud, look
 * and head-pose updates for the stand, and equipment updates built from eeqB, which setSlot
 * rebuilds whenever the item or its meta changes. Packets go to one player or to every player the
 * VFXEntity reports in range.
 */
package com.peldalio.modelengine.nms.v1_16_R1.packet.entity;

import com.mojang.datafixers.util.Pair;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.vfx.VFXEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.v1_16_R1.EntityAreaEffectCloud;
import net.minecraft.server.v1_16_R1.EntityArmorStand;
import net.minecraft.server.v1_16_R1.EnumItemSlot;
import net.minecraft.server.v1_16_R1.ItemStack;
import net.minecraft.server.v1_16_R1.NetworkManager;
import net.minecraft.server.v1_16_R1.Packet;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R1.PacketPlayOutMount;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R1.Vector3f;
import net.minecraft.server.v1_16_R1.WorldServer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketVFXB extends AbstractArmorStand {

    /**
     * Head-slot list that setItemVisibility(false) sends in place of eeqB, so hiding the item
     * leaves the stored slot list untouched.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.HEAD, ItemStack.b));
    private final VFXEntity entity;

    /**
     * Vehicle for the stand; position updates teleport only the cloud, and the stand follows as
     * its passenger.
     */
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    /**
     * Holds at most one pair after setSlot, the head slot with an NMS copy of item.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    @SuppressWarnings("deprecation")
    public PacketVFXB(VFXEntity entity) {
        // The superclass takes the model's "small" option; isSmall and offset used below come from
        // it.
        super(entity.getModel().getOption("small"));
        this.entity = entity;
        Location loc = entity.getEntity().getLocation();
        WorldServer worldServer = ((CraftWorld) loc.getWorld()).getHandle();
        // The cloud sits 0.375 below the stand's height; setPosition and isSimilar apply the same
        // -0.375 + offset so their positions and comparisons match this.
        cloud = new EntityAreaEffectCloud(worldServer, loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());
        // All three radius settings are zero, so the cloud starts with no area and never grows.
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(worldServer, loc.getX(), loc.getY() + offset, loc.getZ());
        ent.yaw = loc.getYaw();
        ent.setHeadRotation(loc.getYaw());
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);

        // Fills eeqB before any equipment packet can be built.
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));

        // Sets the passenger link on the server side so the mount packet built from the cloud in
        // spawn lists the stand.
        ent.startRiding(cloud);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving packet1 = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata packet2 = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);

        PacketPlayOutUpdateAttributes packet1C = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes packet1D = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());

        PacketPlayOutSpawnEntity packet3 = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata packet4 = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutMount packet5 = new PacketPlayOutMount(cloud);
        // The stand and cloud are spawned before the mount packet, so both ids exist on the client
        // when it arrives.
        sendPackets(player, packet1, packet2, packet1C, packet1D, packet3, packet4, packet5);

        if(isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment packetB = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(player, packetB);
            });
    }

    @Override
    public void setPosition(Location loc) {
        // Example: with a resolution of 0.1, the cloud at x=10 and a new x=10.05, nothing is sent;
        // at 10.2 both entities move and one teleport is sent.
        if(!isSimilar(loc, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            cloud.f(loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());
            ent.f(loc.getX(), loc.getY() + offset, loc.getZ());
            PacketPlayOutEntityTeleport packet = new PacketPlayOutEntityTeleport(cloud);
            sendPackets(packet);
        }
        // Compares byte-quantized yaw, so changes smaller than one 360/256 step send no look
        // packet.
        if(!isSimilarYaw(loc.getYaw())) {
            ent.yaw = loc.getYaw();
            ent.setHeadRotation(loc.getYaw());
            // Sends the body yaw only, with pitch fixed at 0.
            PacketPlayOutEntity.PacketPlayOutEntityLook packet1 = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(), rotByte(ent.yaw), (byte) 0, false);
            sendPackets(packet1);
        }
    }

    @Override
    public void setRotation(EulerAngle euler) {
        Vector3f vector3f = toNMS(euler);
        ent.setHeadPose(vector3f);
        if(!ent.getDataWatcher().a())
            return;
        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(packet);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        // Replaces the stack, then reapplies its own meta so setMeta rebuilds eeqB and sends the
        // new equipment.
        this.item = item;
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        item.setItemMeta(meta);

        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));

        if(!isItemVisible())
            return;
        PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        sendPackets(packet);
    }

    @Override
    public void despawn(Player player) {
        // A single destroy packet removes both the cloud and the stand.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());
        sendPackets(player, packet);
    }

    @Override
    public void spawnToWorld(World world) {
        WorldServer worldServer = ((CraftWorld) world).getHandle();
        worldServer.addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean bool) {
        super.setItemVisibility(bool);
        // Sends a copy of eeqB, so a later setSlot clear cannot change a packet that is already
        // built.
        PacketPlayOutEntityEquipment packet = bool ? new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB))
                : new PacketPlayOutEntityEquipment(ent.getId(), empty);
        sendPackets(packet);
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
     * Clearing before adding keeps the list at a single entry whatever slot is passed.
     */
    private void setSlot(EnumItemSlot slot, ItemStack nmsItem) {
        eeqB.clear();
        eeqB.add(new Pair<>(slot, nmsItem));
    }

    private void sendPackets(Packet<?>... packets) {
        for(Player p : entity.getPlayerInRange()) {
            NetworkManager manager = ((CraftPlayer) p).getHandle().playerConnection.networkManager;
            for(Packet<?> packet : packets)
                manager.sendPacket(packet);
        }
    }

    /**
     * A null player broadcasts to everyone in range instead.
     */
    private void sendPackets(Player p, Packet<?>... packets) {
        if(p == null)
            sendPackets(packets);
        else {
            NetworkManager manager = ((CraftPlayer) p).getHandle().playerConnection.networkManager;
            for(Packet<?> packet : packets)
                manager.sendPacket(packet);
        }
    }

    private Vector3f toNMS(EulerAngle euler) {
        // EulerAngle holds radians and the head pose takes degrees, e.g. a π/2 rotation on X
        // becomes 90.
        return new Vector3f((float) Math.toDegrees(euler.getX()), (float) Math.toDegrees(euler.getY()), (float) Math.toDegrees(euler.getZ()));
    }

    private boolean isSimilar(Location loc, double threshold) {
        // Undoes the cloud's -0.375 + offset on Y so the cloud's stored position is compared with
        // the raw target location.
        return Math.abs(cloud.locX() - loc.getX()) < threshold && Math.abs(cloud.locY() - loc.getY() - -0.375 - offset) < threshold && Math.abs(cloud.locZ() - loc.getZ()) < threshold;
    }

    private boolean isSimilarYaw(float yaw) {
        byte target = rotByte(yaw);
        byte bodyYaw = rotByte(ent.yaw);
        byte headYaw = rotByte(ent.getHeadRotation());
        return bodyYaw == target && headYaw == target;
    }

    private byte rotByte(float rot) {
        // Maps 360 degrees onto 256 steps: 90 becomes 64, and 200 becomes 142.2, truncated to 142,
        // which the byte cast wraps to -114.
        return (byte)(rot * 256.0F / 360.0F);
    }
}
