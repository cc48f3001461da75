/*
 * Shows a visual effect to players through packets alone: an invisible marker armor stand holding
 * one item rides an invisible zero-radius area-effect cloud. The constructor builds both entities
 * at the effect's location and stores the stand's single equipment pair in eeqB. spawn introduces
 * both entities and mounts the stand, then sends equipment from a delayed task. setPosition,
 * setRotation, setItem, setMeta and setItemVisibility keep clients in step by sending teleport,
 * look, metadata or equipment packets. Packets go to one player, or to every player the VFX entity
 * reports in range when none is given.
 */
package com.peldalio.modelengine.nms.v1_17_R1.packet.entity;

import com.mojang.datafixers.util.Pair;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.vfx.VFXEntity;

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
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.item.ItemStack;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketVFXB extends AbstractArmorStand {

    /**
     * Shared immutable single-pair list sent in place of eeqB when the item is hidden.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty =
            Collections.singletonList(new Pair<>(EnumItemSlot.f, ItemStack.b));

    private final VFXEntity entity;
    /**
     * Vehicle for the stand; setPosition teleports only this cloud and relies on the stand riding
     * it.
     */
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;
    /**
     * Bukkit item whose meta is edited; every change is copied into eeqB as an NMS stack.
     */
    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI
            .api.getConfigManager().item);
    /**
     * After setSlot it holds exactly one pair; each packet gets a copy, so a later setSlot cannot
     * change a packet that was already built.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketVFXB(VFXEntity entity) {
        super(entity.getModel().getOption("small"));
        this.entity = entity;
        Location loc = entity.getEntity().getLocation();
        WorldServer ws = ((CraftWorld) loc.getWorld()).getHandle();

        // The cloud sits 0.375 below the stand; isSimilar undoes this same shift when it compares
        // positions.
        cloud = new EntityAreaEffectCloud(ws, loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(ws, loc.getX(), loc.getY() + offset, loc.getZ());
        ent.setYRot(loc.getYaw());
        ent.setHeadRotation(loc.getYaw());
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        // Fills eeqB before any spawn, so the first equipment packet always has the configured
        // item.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        // Mounting here means the PacketPlayOutMount built from the cloud in spawn carries the
        // stand as passenger.
        ent.startRiding(cloud);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving spel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata eme = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes uga = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes uga2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutSpawnEntity pose = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata pce = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutMount po = new PacketPlayOutMount(cloud);
        // The mount packet comes after both spawns, so it names entities the client already has; a
        // null player sends all of this to everyone in range.
        sendPackets(player, spel, eme, uga, uga2, pose, pce, po);
        if(isItemVisible()) {
            // The equipment is copied from eeqB when the task runs, not when spawn is called, so
            // an item change made in between is what gets shown.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment e = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(player, e);
            });
        }
    }

    @Override
    public void setPosition(Location loc) {
        // Skips the teleport unless the cloud is off by at least movementResolution on some axis.
        if (!isSimilar(loc, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            cloud.g(loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());
            ent.g(loc.getX(), loc.getY() + offset, loc.getZ());
            PacketPlayOutEntityTeleport po = new PacketPlayOutEntityTeleport(cloud);
            sendPackets(po);
        }

        // The look packet carries yaw only, with pitch 0, and is sent only when the byte-rounded
        // yaw has changed.
        if(!isSimilarYaw(loc.getYaw())) {
            ent.setYRot(loc.getYaw());
            ent.setHeadRotation(loc.getYaw());
            PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(
                    ent.getId(), rotByte(ent.getBukkitYaw()), (byte) 0, false);
            sendPackets(look);
        }
    }

    @Override
    public void setRotation(EulerAngle angle) {
        Vector3f vec = toNMS(angle);
        ent.setHeadPose(vec);
        // Sends metadata only when the data watcher's a() returns true; the new head pose is
        // stored either way.
        if(!ent.getDataWatcher().a())
            return;
        PacketPlayOutEntityMetadata md = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(md);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        // Routes through setMeta, which rebuilds the slot from the new item and sends it if the
        // item is visible.
        this.item = item;
        // Going through setMeta rebuilds the equipment slot from the new item and sends it while
        // the item is visible.
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        item.setItemMeta(meta);
        // Rebuilds eeqB even while hidden, so a later setItemVisibility(true) or spawn shows the
        // latest meta.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        if(!isItemVisible())
            return;
        PacketPlayOutEntityEquipment e = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        sendPackets(e);
    }

    @Override
    public void despawn(Player to) {
        PacketPlayOutEntityDestroy po = new PacketPlayOutEntityDestroy(cloud.getId());
        PacketPlayOutEntityDestroy po2 = new PacketPlayOutEntityDestroy(ent.getId());
        // Destroys both entity ids; a null player means everyone in range.
        sendPackets(to, po, po2);
    }

    @Override
    public void spawnToWorld(World world) {
        ((net.minecraft.world.level.World) ((CraftWorld) world).getHandle()).addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visibility) {
        // The superclass is updated first, so isItemVisible agrees with what is sent from here on.
        super.setItemVisibility(visibility);
        if(visibility) {
            PacketPlayOutEntityEquipment e = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
            sendPackets(e);
        } else {
            PacketPlayOutEntityEquipment e = new PacketPlayOutEntityEquipment(ent.getId(), empty);
            sendPackets(e);
        }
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
        eeqB.clear();
        eeqB.add(new Pair<>(slot, item));
    }

    private void sendPackets(Packet<?>... packets) {
        // Each player in range gets every packet in the order given.
        for (Player p : this.entity.getPlayerInRange()) {
            NetworkManager nm = ((CraftPlayer) p).getHandle().b.a();
            for (Packet<?> pa : packets) {
                nm.sendPacket(pa);
            }
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player means broadcast; spawn and despawn rely on this.
        if (player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for (Packet<?> pa : packets) {
            nm.sendPacket(pa);
        }
    }

    private Vector3f toNMS(EulerAngle ea) {
        // Bukkit angles are radians and the stand pose uses degrees; for example, π/2 becomes 90.
        return new Vector3f((float) Math.toDegrees(ea.getX()), (float) Math.toDegrees(ea.getY()), (float) Math.toDegrees(ea.getZ()));
    }

    private boolean isSimilar(Location dest, double similar) {
        boolean a = Math.abs(cloud.locX() - dest.getX()) < similar;
        // Example: with offset 0 and a destination Y of 64, the cloud sits at 63.625, and 63.625 −
        // 64 + 0.375 gives 0, so the positions match.
        boolean b = Math.abs(cloud.locY() - dest.getY() - -0.375 - offset) < similar;
        boolean c = Math.abs(cloud.locZ() - dest.getZ()) < similar;
        return a && b && c;
    }

    private boolean isSimilarYaw(float yaw) {
        byte target = rotByte(yaw);
        byte bodyYaw = rotByte(ent.getYRot());
        byte headYaw = rotByte(ent.getHeadRotation());
        // Body and head yaw must both match, since setPosition always sets the two together.
        return bodyYaw == target && headYaw == target;
    }

    private byte rotByte(float yaw) {
        // Scales 360 degrees onto 256 steps. For example, a yaw of 90 gives 64, while 180 gives
        // 128, which wraps to −128 in the byte cast.
        return (byte) (yaw * 256.0F / 360.0F);
    }
}
