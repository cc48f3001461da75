/*
 * Shows one model part as a client-only armor stand that rides an invisible area effect cloud
 * placed 0.375 below it. The constructor gives the cloud zero radius and a long duration, makes
 * the stand an invisible silent marker wearing the configured item, and mounts it on the cloud.
 * Spawn sends both entities and the mount to one player or, given null, to everyone online in
 * range. Moves teleport only the cloud, yaw goes to the stand in a separate look packet, and eeqB
 * mirrors the head equipment for equipment packets.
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
import net.minecraft.server.v1_16_R1.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_16_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandB extends AbstractArmorStand {

    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.HEAD, ItemStack.b));

    private final ModeledEntity modeledEntity;

    /**
     * Vehicle for the stand; getId never returns its id, but despawn destroys it together with the
     * stand.
     */
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketArmorStandB(Location location, PartEntity model) {
        super(model);

        World world = ((CraftWorld) location.getWorld()).getHandle();
        (cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375 + offset, location.getZ())).setRadius(0F);
        cloud.setRadiusOnUse(0F);
        cloud.setRadiusPerTick(0F);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.yaw = location.getYaw();
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));

        // spawn builds its mount packet from the cloud, which after this call has the stand as
        // passenger.
        ent.startRiding(cloud);

        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        // The cloud and mount go out after the stand in the same batch, so both ids are already
        // sent when the mount packet follows.
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);
        sendPackets(player, sel, emd, ua1, ua2, se, cemd, mount);

        if(isItemVisible()) {
            // Deferred through the ticker's delayed task; eeqB is read when the task runs, not
            // when spawn is called.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
        }
    }

    @Override
    public void setPosition(Location location) {
        // Position and yaw are checked separately; a move beyond movementResolution updates both
        // server-side positions, but only the cloud gets a teleport packet.
        if(!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            cloud.f(location.getX(), location.getY() + -0.375 + offset, location.getZ());
            ent.f(location.getX(), location.getY() + offset, location.getZ());
            PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);
            sendPackets(tpA);
        }

        if(!isSimilarYaw(location.getYaw())) {
            ent.yaw = location.getYaw();
            // The look packet carries the yaw byte with pitch fixed at 0; ent.yaw is set first so
            // isSimilarYaw compares against the value last sent.
            PacketPlayOutEntity.PacketPlayOutEntityLook tpB = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(), rotByte(ent.yaw), (byte)0, false);
            sendPackets(tpB);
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
        this.item = item;
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        item.setItemMeta(meta);
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));
        // The packet is built even when hidden but sent only while the item is visible; the head
        // slot and eeqB update either way.
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        if(isItemVisible())
            sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        // One packet removes both the cloud and the stand.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();

        // Adds the armor stand entity to the given world's handle.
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

        // Goes to everyone in range: the current eeqB when visible, otherwise the shared empty
        // list, leaving the real head slot untouched.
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
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    private boolean isSimilar(Location location, double resolution) {
        // Checks the cloud rather than the stand. With location y 64 the cloud sits at 63.625 plus
        // offset, and subtracting -0.375 and offset brings the difference back to 0.
        return Math.abs(cloud.locX() - location.getX()) < resolution &&
                Math.abs(cloud.locY() - location.getY() - -0.375 - offset) < resolution &&
                Math.abs(cloud.locZ() - location.getZ()) < resolution;
    }

    private boolean isSimilarYaw(float yaw) {
        // Only the byte-quantized yaw is compared, so a change smaller than one 360/256-degree
        // step sends no look packet.
        byte locRot = rotByte(yaw);
        byte yRot = rotByte(ent.yaw);
        return yRot == locRot;
    }

    private byte rotByte(float rot) {
        // Maps degrees onto 256 steps, e.g. 45 gives 32 and 90 gives 64.
        return (byte) (rot * 256.0F / 360.0F);
    }

}
