/*
 * Shows one model part as a packet-only armor stand that rides an invisible area effect cloud
 * placed 0.375 below it. The constructor builds both entities and mounts the stand on the cloud.
 * spawn sends both entities plus a mount packet, so the client attaches them. Afterwards, movement
 * is carried by teleporting only the cloud, while yaw goes to the stand as a separate look packet,
 * and each has its own similarity test. Equipment, rotation and broadcasting work by reading the
 * cached eeqB pair and the stand's metadata.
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
     * Sent instead of eeqB when the item is hidden; shared by all instances.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair(EnumItemSlot.f, ItemStack.b));

    private final ModeledEntity modeledEntity;
    /**
     * The stand's vehicle. getId still reports the stand, not this cloud.
     */
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;
    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketArmorStandB(Location location, PartEntity model) {
        super(model);

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // Example with offset 0 and a location Y of 64: the cloud sits at 63.625 and the stand at
        // 64, and isSimilar undoes the same -0.375 and offset.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375 + offset, location.getZ());
        // All three radius values are zero, so the cloud neither has nor gains any area.
        cloud.setRadius(0f);
        cloud.setRadiusOnUse(0f);
        cloud.setRadiusPerTick(0f);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.setYRot(location.getYaw());
        ent.setHeadRotation(location.getYaw());
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        // Mounting before spawn lets the mount packet built from cloud list the stand as its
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

        // The cloud's packets follow the stand's, and the mount comes last, so the client already
        // knows both ids it links.
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);
        sendPackets(player, sel, emd, ua1, ua2, se, cemd, mount);
        if(isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                // Built when the delayed task runs, so it reflects the item at that moment.
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
    }

    @Override
    public void setPosition(Location location) {
        if (!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            // Both entities are moved, but only the cloud is teleported on the client, and the
            // stand follows as its passenger.
            cloud.g(location.getX(), location.getY() + -0.375 + offset, location.getZ());
            ent.g(location.getX(), location.getY() + offset, location.getZ());
            PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);
            sendPackets(tpA);
        }
        // Checked separately from position, so a turn without movement still sends a look packet,
        // and a move without turning sends none.
        if (!isSimilarYaw(location.getYaw())) {
            ent.setYRot(location.getYaw());
            ent.setHeadRotation(location.getYaw());
            // Pitch is sent as 0, and the yaw byte comes from rotByte; for example, 90 degrees
            // gives 64.
            PacketPlayOutEntity.PacketPlayOutEntityLook tpB = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(), rotByte(ent.getBukkitYaw()), (byte)0, false);
            sendPackets(tpB);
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
        // Built even while hidden but sent only when visible; eeqB keeps the new item for
        // setItemVisibility.
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        if(isItemVisible())
            sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        // Both ids are destroyed, matching the two entities that spawn creates.
        PacketPlayOutEntityDestroy destroyA = new PacketPlayOutEntityDestroy(cloud.getId());
        PacketPlayOutEntityDestroy destroyB = new PacketPlayOutEntityDestroy(ent.getId());
        sendPackets(player, destroyA, destroyB);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Only the stand enters the world; the cloud stays packet-only.
        w.addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
        super.setItemVisibility(visible);
        PacketPlayOutEntityEquipment eeq;
        if(visible) {
            // Visible sends the cached item and hidden sends the shared empty list, both to every
            // player in range.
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
        // Null or offline entries are skipped, and each other player gets all packets in the given
        // order.
        for(Player pl : modeledEntity.getPlayerInRange()) {
            if(pl == null || !pl.isOnline())
                continue;
            NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
            for(Packet<?> packet : packets) {
                nm.sendPacket(packet);
            }

        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player falls back to the broadcast, which spawn and despawn rely on.
        if(player == null) {
            sendPackets(packets);
            return;
        }

        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for(Packet<?> packet : packets) {
            nm.sendPacket(packet);
        }
    }

    private Vector3f toNMS(EulerAngle old) {
        // Radians to degrees for the head pose: an angle of π becomes 180.0.
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    private boolean isSimilar(Location location, double resolution) {
        // Only position is compared here; yaw has its own check in isSimilarYaw. Subtracting
        // -0.375 and offset undoes the constructor's placement of the cloud.
        return Math.abs(cloud.locX() - location.getX()) < resolution
                && Math.abs(cloud.locY() - location.getY() - -0.375 - offset) < resolution
                && Math.abs(cloud.locZ() - location.getZ()) < resolution;
    }

    private boolean isSimilarYaw(float yaw) {
        byte locRot = rotByte(yaw);
        byte yRot = rotByte(ent.getYRot());
        byte yHeadRot = rotByte(ent.getHeadRotation());
        // Both stored yaws must match the new yaw byte, and a mismatch in either one triggers a
        // look packet.
        return yRot == locRot && yHeadRot == locRot;
    }
    private byte rotByte(float rot) {
        // Truncates to 256 steps per turn: 45 gives 32, and 180 gives 128, which wraps to -128.
        return (byte)(rot * 256.0F / 360.0F);
    }
}
