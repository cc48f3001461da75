/*
 * Shows a model part as an invisible marker armor stand that rides a zero-radius, invisible area
 * effect cloud, with the part's item on the stand's head. The cloud carries the position: it sits
 * 0.375 below the stand and takes the teleports, and the stand follows it as a passenger once
 * clients get the mount packet sent at spawn. Yaw is sent separately, as a look packet for the
 * stand. eeqB mirrors the head slot so that equipment packets can be rebuilt after each setSlot.
 * Updates go to every online player in range, and spawn and despawn go to one player or, given
 * null, to all of them.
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

import net.minecraft.server.v1_16_R3.EntityAreaEffectCloud;
import net.minecraft.server.v1_16_R3.EntityArmorStand;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.ItemStack;
import net.minecraft.server.v1_16_R3.NetworkManager;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_16_R3.PacketPlayOutMount;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R3.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_16_R3.Vector3f;
import net.minecraft.server.v1_16_R3.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_16_R3.CraftParticle;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandB extends AbstractArmorStand {

    /**
     * A single-entry list that puts ItemStack.b in the HEAD slot. It is sent instead of eeqB while
     * the item is hidden.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.HEAD, ItemStack.b));

    private final ModeledEntity modeledEntity;
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketArmorStandB(Location location, PartEntity model) {
        super(model);

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The cloud sits 0.375 below the stand's height, and setPosition and isSimilar use the
        // same offset. For example, location y 64 with offset 0 puts the cloud at 63.625 and the
        // stand at 64.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375 + offset, location.getZ());

        cloud.setRadius(0f);
        cloud.setRadiusOnUse(0f);
        cloud.setRadiusPerTick(0f);
        cloud.setDuration(10000000);

        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.yaw = location.getYaw();

        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);

        // Setting the slot here fills eeqB before any spawn, so the first equipment packet already
        // carries the item.
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));

        // This makes the stand the cloud's passenger, and the mount packet in spawn is built from
        // that.
        ent.startRiding(cloud);

        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {

        PacketPlayOutSpawnEntityLiving sel              = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd                 = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1               = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes ua2               = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutSpawnEntity se                     = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd                = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutMount mount                        = new PacketPlayOutMount(cloud);

        // The mount goes last, after both entities and their metadata. All seven packets go to one
        // player, or to everyone in range when player is null.
        sendPackets(player, sel, emd, ua1, ua2, se, cemd, mount);

        if(isItemVisible()) {
            // A task on the model ticker builds the equipment later from eeqB as it is at that
            // time, so the packet shows whatever item is set by then.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
        }
    }

    @Override
    public void setPosition(Location location) {

        // Position and yaw are checked separately. A move beyond movementResolution updates both
        // server-side positions but teleports only the cloud.
        if(!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {

            cloud.f(location.getX(), location.getY() + -0.375 + offset, location.getZ());
            ent.f(location.getX(), location.getY() + offset, location.getZ());
            PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);
            sendPackets(tpA);
        }
        if(!isSimilarYaw(location.getYaw())) {

            ent.yaw = location.getYaw();
            // The look packet carries the yaw byte and a pitch byte of 0, and it targets the
            // stand, not the cloud.
            PacketPlayOutEntity.PacketPlayOutEntityLook tpB = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(), rotByte(ent.yaw), (byte) 0, false);
            sendPackets(tpB);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {

        // Radians become degrees for the head pose. No metadata is sent when the data watcher's
        // a() returns false.
        Vector3f headPose = toNMS(rotation);
        ent.setHeadPose(headPose);
        if(!ent.getDataWatcher().a())
            return;
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {

        // The caller's stack becomes the stored item, so setMeta writes the meta into that same
        // object.
        this.item = item;
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {

        item.setItemMeta(meta);
        // The head slot is rebuilt even while hidden, so a later setItemVisibility(true) sends the
        // new item.
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));
        PacketPlayOutEntityEquipment eeq    = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        if(isItemVisible())
            sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {

        // One packet removes both the cloud and the stand, with the cloud's id first.
        PacketPlayOutEntityDestroy destroy  = new PacketPlayOutEntityDestroy(new int[] {cloud.getId(), ent.getId()});
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {

        World w = ((CraftWorld) world).getHandle();
        // Only the armor stand is added to the server world; the cloud is not.
        w.addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {

        // The superclass records the visibility first. Then the real slot or the empty list is
        // sent to all viewers, even if nothing changed.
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

        // Returns the stand's id, not the cloud's.
        return ent.getId();
    }

    // Keeps a copy of the equipped slot for building equipment packets
    private void setSlot(EnumItemSlot slot, ItemStack item) {

        ent.setSlot(slot, item);
        eeqB.clear();
        eeqB.add(new Pair<>(slot, item));
    }

    private void sendPackets(Packet<?>... packets) {

        // Null and offline entries are skipped. Each remaining player gets every packet in
        // argument order.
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

        // Example: an X angle of π radians becomes 180.0 degrees.
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    private boolean isSimilar(Location location, double resolution) {

        // Only the cloud's position is compared, with its -0.375 and the offset removed; yaw is
        // left to isSimilarYaw. Strict less-than means a move of exactly the resolution counts as
        // movement.
        return Math.abs(cloud.locX() - location.getX()) < resolution &&
                Math.abs(cloud.locY() - location.getY() - -0.375 - offset) < resolution &&
                Math.abs(cloud.locZ() - location.getZ()) < resolution;
    }

    private boolean isSimilarYaw(float yaw) {

        // Compares rotation bytes, so a yaw change that truncates to the same step sends nothing.
        // For example, 0 and 1.0 degrees both give byte 0.
        byte locRot = rotByte(yaw);
        byte yRot   = rotByte(ent.yaw);

        return yRot == locRot;
    }

    private byte rotByte(float rot) {

        // Scales 360 degrees to 256 steps and truncates toward zero. 180 gives 128, which the byte
        // cast turns into -128.
        return (byte) (rot * 256.0f / 360.0f);
    }
}
