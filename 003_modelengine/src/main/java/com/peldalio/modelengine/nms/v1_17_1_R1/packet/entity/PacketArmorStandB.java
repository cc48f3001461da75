/*
 * Shows one model part as an invisible marker armor stand riding an invisible area effect cloud,
 * both driven by packets. The constructor builds the cloud 0.375 below the stand with zero radius
 * values and a long duration, then mounts the stand on it. spawn sends both entities and the mount
 * link, and despawn destroys both ids together. A move teleports only the cloud and relies on the
 * mount link to carry the stand, while yaw goes separately as a look packet for the stand. Item,
 * head pose and visibility work as in PacketArmorStandA, with eeqB as the one-entry copy of slot
 * f.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity;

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
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_17_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandB extends AbstractArmorStand {

    /**
     * Sent instead of eeqB when the item is hidden; it puts ItemStack.b in slot f.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.f, ItemStack.b));

    private final ModeledEntity modeledEntity;
    /**
     * Kept in step with ent by setPosition; isSimilar checks only the cloud's coordinates, so the
     * cloud alone decides whether a move is sent.
     */
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;
    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketArmorStandB(Location location, PartEntity model) {
        super(model);

        // Setup AreaEffectCloud
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // Cloud y is the stand's y minus 0.375; isSimilar undoes both offsets, e.g. location y 64
        // with offset 0 puts the cloud at 63.625 and gives a difference of 0.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375 + offset, location.getZ());
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        // Setup ArmorStand
        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.setYRot(location.getYaw());
        ent.setHeadRotation(location.getYaw());

        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));

        // Mounting before any spawn lets the PacketPlayOutMount built from cloud in spawn list the
        // stand as its passenger.
        ent.startRiding(cloud);
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);

        // Both entities' spawn and metadata packets come before the mount packet that refers to
        // their ids.
        sendPackets(player, sel, emd, ua1, ua2, se, cemd, mount);
        // As in PacketArmorStandA, the delayed task reads eeqB and player when it runs; a null
        // player means all players in range.
        if (isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {

                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
    }

    @Override
    public void setPosition(Location location) {
        // Position and yaw are checked separately, so a turn without movement sends only the look
        // packet, and a move without turning sends only the teleport.
        if (!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            // Move both the AreaEffectCloud and the ArmorStand; only the cloud is teleported for clients
            cloud.g(location.getX(), location.getY() + -0.375 + offset, location.getZ());
            // ent's own coordinates are kept in step with the cloud even though no packet carries
            // them.
            ent.g(location.getX(), location.getY() + offset, location.getZ());

            PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);

            sendPackets(tpA);
        }
        if (!isSimilarYaw(location.getYaw())) {
            ent.setYRot(location.getYaw());
            ent.setHeadRotation(location.getYaw());

            // Yaw goes as a rotation byte from ent.getBukkitYaw(), with pitch 0 and the false
            // flag; a yaw of 90 is sent as 64.
            PacketPlayOutEntity.PacketPlayOutEntityLook tpB = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(), rotByte(ent.getBukkitYaw()), (byte) 0, false);

            sendPackets(tpB);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        Vector3f headPose = toNMS(rotation);
        ent.setHeadPose(headPose);

        // Metadata goes out only when ent.getDataWatcher().a() returns true.
        if (!ent.getDataWatcher().a())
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
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));

        // The packet is built even while hidden but sent only when visible; a hidden item reaches
        // clients with the next setItemVisibility(true) or spawn.
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        if (isItemVisible())
            sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        // One destroy packet removes cloud and stand together, for the given player or, when null,
        // for all in range.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[]{cloud.getId(), ent.getId()});
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Only the stand is added to the world; the cloud is not added here.
        w.addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
        // Sends to all in range on every call, even if visibility is unchanged.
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

    private void setSlot(EnumItemSlot slot, ItemStack item) {
        ent.setSlot(slot, item);

        // Clearing before adding keeps eeqB at exactly one pair: the last slot and item set.
        eeqB.clear();
        eeqB.add(new Pair<>(slot, item));
    }

    private void sendPackets(Packet<?>... packets) {
        // Skips null or offline entries and sends each packet in argument order through
        // getHandle().b.a().
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl == null || !pl.isOnline())
                continue;

            NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
            for (Packet<?> packet : packets)
                nm.sendPacket(packet);
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            sendPackets(packets);
            return;
        }

        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for (Packet<?> packet : packets)
            nm.sendPacket(packet);
    }

    // Radians to degrees
    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    // This obviously assumes things are using the current world
    private boolean isSimilar(Location location, double resolution) {
        // With resolution 0.1, a cloud at z 5.0 and a location at z 5.08 count as similar; yaw is
        // left to isSimilarYaw.
        return Math.abs(cloud.locX() - location.getX()) < resolution && Math.abs(cloud.locY() - location.getY() - -0.375 - offset) < resolution && Math.abs(cloud.locZ() - location.getZ()) < resolution;
    }

    private boolean isSimilarYaw(float yaw){
        byte locRot = rotByte(yaw);
        byte yRot = rotByte(ent.getYRot());
        byte yHeadRot = rotByte(ent.getHeadRotation());

        // Both the body and head rotation bytes must equal the location's byte.
        return yRot == locRot && yHeadRot == locRot;
    }

    private byte rotByte(float rot) {
        // Degrees to 256 steps, wrapping in the byte cast: 270 gives 192, which becomes -64.
        return (byte) ((rot * 256.0F) / 360.0F);
    }
}
