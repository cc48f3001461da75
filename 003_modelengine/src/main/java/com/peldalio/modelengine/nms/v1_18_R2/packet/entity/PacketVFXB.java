/*
 * Shows a VFX item to players through packets. An armor stand holds the item in one equipment slot
 * and rides an area-effect cloud 0.375 below it, both shifted by the inherited offset. spawn sends
 * both entities and the mount, then queues the equipment on the model ticker when the item is
 * visible. setPosition sends a teleport or look packet only when the location or yaw differs
 * enough from the current one. Item changes rebuild the single-entry equipment list before
 * rebroadcasting it to the VFX entity's players in range.
 */
package com.peldalio.modelengine.nms.v1_18_R2.packet.entity;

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

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftParticle;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketVFXB extends AbstractArmorStand {

    /**
     * Fixed equipment list sent instead of eeqB when the item is hidden; being static, every
     * instance shares it.
     */
    private static final List<Pair<net.minecraft.world.entity.EnumItemSlot, net.minecraft.world.item.ItemStack>>
            empty = Collections.singletonList(new Pair<>(net.minecraft.world.entity.EnumItemSlot.f, net.minecraft.world.item.ItemStack.b));

    private final VFXEntity entity;
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;
    /**
     * Equipment list for the item slot. setSlot keeps it at exactly one pair, and packets always
     * get a copy, so later changes never touch a list already handed to a packet.
     */
    private final List<Pair<net.minecraft.world.entity.EnumItemSlot, net.minecraft.world.item.ItemStack>> eeqB = new ArrayList<>();
    /**
     * Starts as the item from the config manager and is replaced by setItem; getMeta reads its
     * meta.
     */
    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);

    public PacketVFXB(VFXEntity entity) {
        // The offset and isSmall used below are inherited, not declared here.
        super(entity.getModel().getOption("small"));
        this.entity = entity;
        Location loc = entity.getEntity().getLocation();

        WorldServer server = ((CraftWorld)loc.getWorld()).getHandle();

        // Uses the same -0.375 + offset shift as setPosition and isSimilar; with offset 0.5 and a
        // Y of 70 the cloud goes to 70.125 and the stand to 70.5.
        this.cloud = new EntityAreaEffectCloud(server, loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());
        this.cloud.a(0.0F);
        this.cloud.b(0.0F);
        this.cloud.c(0.0F);
        this.cloud.b(10000000);
        this.cloud.j(true);
        this.cloud.a(CraftParticle.toNMS(Particle.BLOCK_MARKER, Bukkit.createBlockData(Material.BARRIER)));

        this.ent = new EntityArmorStand(server, loc.getX(), loc.getY() + offset, loc.getZ());
        this.ent.o(loc.getYaw());
        this.ent.l(loc.getYaw());
        this.ent.j(true);
        this.ent.t(true);
        this.ent.d(true);
        this.ent.a(isSmall);
        // Fills eeqB before the first spawn so the delayed equipment packet has the configured
        // item to send.
        setSlot(net.minecraft.world.entity.EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        this.ent.k(this.cloud);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving livPacket = new PacketPlayOutSpawnEntityLiving(this.ent);
        PacketPlayOutEntityMetadata metaPacket = new PacketPlayOutEntityMetadata(this.ent.ae(), this.ent.ai(), true);
        PacketPlayOutUpdateAttributes attributesPacket = new PacketPlayOutUpdateAttributes(this.ent.ae(), this.ent.eq().b());
        PacketPlayOutUpdateAttributes attributesPacket1 = new PacketPlayOutUpdateAttributes(this.ent.ae(), this.ent.eq().b());
        PacketPlayOutSpawnEntity entityPacket = new PacketPlayOutSpawnEntity(this.cloud);
        PacketPlayOutEntityMetadata cloudMetaPacket = new PacketPlayOutEntityMetadata(this.cloud.ae(), this.cloud.ai(), true);
        PacketPlayOutMount mountPacket = new PacketPlayOutMount(this.cloud);

        sendPackets(player, livPacket, metaPacket, attributesPacket, attributesPacket1, entityPacket, cloudMetaPacket, mountPacket);

        // Equipment goes out on a delayed ticker task, not with the spawn batch, and only when the
        // item is visible; the list is copied when the task runs, so it carries the item current
        // at that time.
        if(isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment equip = new PacketPlayOutEntityEquipment(this.ent.ae(), new ArrayList<>(eeqB));
                sendPackets(player, equip);
            });
    }

    @Override
    public void setPosition(Location location) {
        // The teleport is skipped while every axis stays within movementResolution of the current
        // position; the stand's position is updated locally too, but only the cloud's teleport is
        // sent.
        if(!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            this.cloud.g(location.getX(), location.getY() + -0.375 + offset, location.getZ());
            this.ent.g(location.getX(), location.getY() + offset, location.getZ());
            PacketPlayOutEntityTeleport p = new PacketPlayOutEntityTeleport(this.cloud);

            sendPackets(p);
        }
        // Yaw is compared after byte quantisation, so small turns that map to the same byte send
        // nothing; the look packet carries pitch 0.
        if(!isSimilarYaw(location.getYaw())) {
            this.ent.o(location.getYaw());
            this.ent.l(location.getYaw());
            PacketPlayOutEntity.PacketPlayOutEntityLook lookPacket = new PacketPlayOutEntity.PacketPlayOutEntityLook(this.ent.ae(), rotByte(this.ent.getBukkitYaw()), (byte) 0, false);

            sendPackets(lookPacket);
        }
    }

    @Override
    public void setRotation(EulerAngle euler) {
        Vector3f v = toNMS(euler);
        this.ent.a(v);

        // Metadata is broadcast only when ai().a() is true after the new pose is stored.
        if(!this.ent.ai().a())
            return;
        PacketPlayOutEntityMetadata metaPacket = new PacketPlayOutEntityMetadata(this.ent.ae(), this.ent.ai(), false);

        sendPackets(metaPacket);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        // Swaps the item, then reuses setMeta to rebuild the slot and broadcast it if visible.
        this.item = item;
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        // The meta is applied and the slot rebuilt from a fresh NMS copy even while hidden, so a
        // later setItemVisibility(true) sends the latest item.
        item.setItemMeta(meta);
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        PacketPlayOutEntityEquipment equip = new PacketPlayOutEntityEquipment(this.ent.ae(), new ArrayList<>(eeqB));

        if(isItemVisible())
            sendPackets(equip);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(this.cloud.ae(), this.ent.ae());
        sendPackets(player, packet);
    }

    @Override
    public void spawnToWorld(World world) {
        ((net.minecraft.world.level.World)((CraftWorld)world).getHandle()).b(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
        // super runs first so isItemVisible already holds the new value; a packet goes out either
        // way, the copied list when showing and the fixed empty list when hiding.
        super.setItemVisibility(visible);
        PacketPlayOutEntityEquipment equip;
        if(visible)
            equip = new PacketPlayOutEntityEquipment(this.ent.ae(), new ArrayList<>(eeqB));
        else
            equip = new PacketPlayOutEntityEquipment(this.ent.ae(), empty);

        sendPackets(equip);
    }

    @Override
    public ItemMeta getMeta() {
        return item.getItemMeta();
    }

    @Override
    public int getId() {
        return ent.ae();
    }

    // ----------------------------------------------
    // NMS utils
    // ----------------------------------------------
    private void setSlot(net.minecraft.world.entity.EnumItemSlot slot, net.minecraft.world.item.ItemStack stack) {
        // Clearing first keeps one slot in the list, so a change replaces the previous item
        // instead of adding to it.
        eeqB.clear();
        eeqB.add(new Pair<>(slot, stack));
    }

    // ----------------------------------------------
    // Send Packets to players
    // ----------------------------------------------
    private void sendPackets(Packet<?>... packets) {
        // Each player in range gets every packet, in the given order, over its own connection.
        for(Player player : entity.getPlayerInRange()) {
            NetworkManager con = ((CraftPlayer) player).getHandle().b.a();

            for(Packet<?> pa : packets) {
                con.a(pa);
            }
        }
    }
    private void sendPackets(Player player, Packet<?>... packets) {
        if(player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager con = ((CraftPlayer) player).getHandle().b.a();

        for(Packet<?> pa : packets) {
            con.a(pa);
        }
    }

    // ----------------------------------------------
    // Conversion utils
    // ----------------------------------------------
    private Vector3f toNMS(EulerAngle angle) {
        return new Vector3f((float)Math.toDegrees(angle.getX()), (float)Math.toDegrees(angle.getY()), (float)Math.toDegrees(angle.getZ()));
    }
    private boolean isSimilar(Location loc, double resolution) {
        // Each axis must be strictly within resolution; the Y term undoes the -0.375 + offset
        // placement, e.g. a de() of 9.625 with offset 0 against a target Y of 10 gives 0, so no
        // teleport for any positive resolution.
        return Math.abs(this.cloud.dc() - loc.getX()) < resolution &&
                Math.abs(this.cloud.de() - loc.getY() - (-0.375) - offset) < resolution &&
                Math.abs(this.cloud.di() - loc.getZ()) < resolution;
    }
    private boolean isSimilarYaw(float yaw) {
        // Both dn() and ce() of the stand must quantise to the same byte as the target yaw; any
        // mismatch forces a look packet.
        byte byteValue = rotByte(yaw);
        byte entBody = rotByte(ent.dn());
        byte entHead = rotByte(ent.ce());
        return entBody == byteValue && entHead == byteValue;
    }
    private byte rotByte(float yaw) {
        // Maps 360 degrees onto 256 steps, e.g. 90 gives 64; 180 gives 128, which the byte cast
        // wraps to -128, alike on both sides of the comparison.
        return (byte) (yaw * 256.0F / 360.0F);
    }
}
