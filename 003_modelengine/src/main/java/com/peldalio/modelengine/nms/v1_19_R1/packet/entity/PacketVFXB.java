/*
 * Displays an item model for a VFX entity through packets: an area-effect cloud and an armor stand
 * (ent) holding the configured item are built on the server, and ent's equipment is kept in eeqB.
 * spawn sends both entities, their metadata and attributes and a mount packet for the cloud, and,
 * when the item is visible, a delayed equipment packet. Position and yaw updates are filtered by
 * isSimilar and isSimilarYaw, so small changes send nothing. Item, meta and visibility changes
 * rebuild or swap the equipment list before broadcasting it.
 */
package com.peldalio.modelengine.nms.v1_19_R1.packet.entity;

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
import org.bukkit.craftbukkit.v1_19_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketVFXB extends AbstractArmorStand {
    
    /**
     * One fixed pair for slot f, sent in place of eeqB when the item is hidden.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.f, ItemStack.b));
    
    private final VFXEntity entity;
    
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;
    
    /**
     * Starts as a stack built from the configured item; setItem replaces it and setMeta edits it
     * in place.
     */
    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    /**
     * Holds exactly one slot/item pair once the constructor has run, because setSlot always clears
     * before adding.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();
    
    public PacketVFXB(VFXEntity entity) {
        // The model's "small" option goes to the superclass, and the inherited isSmall and offset
        // are used below.
        super(entity.getModel().getOption("small"));
        this.entity = entity;
        
        Location loc = entity.getEntity().getLocation();
        WorldServer world = ((CraftWorld) loc.getWorld()).getHandle();
        
        // Both entities are raised by offset, and the cloud also sits 0.375 lower; setPosition and
        // isSimilar use the same two shifts.
        cloud = new EntityAreaEffectCloud(world, loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());
        cloud.a(0.0F);
        cloud.b(0.0F);
        cloud.c(0.0F);
        cloud.b(10000000);
        cloud.j(true);
        cloud.a(CraftParticle.toNMS(Particle.BLOCK_MARKER, Bukkit.createBlockData(Material.BARRIER)));
        
        ent = new EntityArmorStand(world, loc.getX(), loc.getY() + offset, loc.getZ());
        // The location's yaw is passed to ent.o and ent.l, the same two calls setPosition repeats
        // when the yaw changes.
        ent.o(loc.getYaw());
        ent.l(loc.getYaw());
        ent.j(true);
        ent.t(true);
        ent.d(true);
        ent.a(isSmall);
        // Fills eeqB with an NMS copy of the starting item so that spawn and visibility changes
        // have something to send.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        
        ent.k(cloud);
    }
    
    @Override
    public void spawn(Player player) {
        var list = new PacketPlayOutSpawnEntity(ent);
        var meta = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), true);
        var attrib = new PacketPlayOutUpdateAttributes(ent.ae(), ent.ey().b());
        var eattrib = new PacketPlayOutUpdateAttributes(ent.ae(), ent.ey().b());
        var cloud_list = new PacketPlayOutSpawnEntity(cloud);
        var cloud_meta = new PacketPlayOutEntityMetadata(cloud.ae(), cloud.ai(), true);
        var mount = new PacketPlayOutMount(cloud);
        
        sendPackets(player
                , list
                , meta
                , attrib
                , eattrib
                , cloud_list
                , cloud_meta
                , mount
        );

        // The equipment packet is scheduled on the model ticker rather than sent with the spawn
        // batch, and eeqB is copied when the task runs, so any item change made in between is what
        // gets sent.
        if (isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                var eq = new PacketPlayOutEntityEquipment(ent.ae(), new ArrayList<>(eeqB));
                sendPackets(player, eq);
            });
    }
    
    @Override
    public void setPosition(Location location) {
        // A teleport happens only when some axis differs from the cloud's current spot by at least
        // movementResolution; both entities are moved, but only the cloud's teleport packet is
        // sent.
        if (!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            cloud.g(location.getX(), location.getY() + -0.375 + offset, location.getZ());
            ent.g(location.getX(), location.getY() + offset, location.getZ());
        
            var packet = new PacketPlayOutEntityTeleport(cloud);
            sendPackets(packet);
        }
        
        // Yaw is compared after byte quantization, so 90.0 and 90.5 both map to 64 and send
        // nothing.
        if (!isSimilarYaw(location.getYaw())) {
            ent.o(location.getYaw());
            ent.l(location.getYaw());

            // The look packet carries ent's yaw as a byte and a pitch of 0.
            var look = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.ae(), rotByte(ent.getBukkitYaw()), (byte) 0, false);
        
            sendPackets(look);
        }
    }
    
    @Override
    public void setRotation(EulerAngle eulerAngle) {
        final Vector3f vector3f = toNMS(eulerAngle);
        ent.a(vector3f);

        // When ent.ai().a() is false after the angle is stored, no metadata packet is built or
        // sent.
        if (!ent.ai().a())
            return;
        
        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(packet);
    }
    
    @Override
    public void setItem(org.bukkit.inventory.ItemStack itemStack) {
        // The caller's stack becomes the stored item, so setMeta then changes that same object.
        item = itemStack;
        setMeta(itemStack.getItemMeta());
    }
    
    @Override
    public void setMeta(ItemMeta meta) {
        item.setItemMeta(meta);
        // eeqB now holds a fresh NMS copy of item, and a copy of that list is broadcast while the
        // item is visible.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        // While the item is hidden, only eeqB is updated; a later setItemVisibility(true) or spawn
        // sends it.
        if (!isItemVisible())
            return;
        
        var packet = new PacketPlayOutEntityEquipment(ent.ae(), new ArrayList<>(eeqB));
        sendPackets(packet);
    }
    
    @Override
    public void despawn(Player player) {
        // One destroy packet removes both the cloud and ent on the client.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {cloud.ae(), ent.ae()});
        sendPackets(player, destroy);
    }
    
    @Override
    public void spawnToWorld(World world) {
        ((net.minecraft.world.level.World) ((CraftWorld) world).getHandle()).b(ent);
    }
    
    @Override
    public void setItemVisibility(boolean visibility) {
        // Visible sends a copy of eeqB and hidden sends the fixed empty list; either way every
        // player in range gets it.
        super.setItemVisibility(visibility);
        PacketPlayOutEntityEquipment packet;
        if (visibility)
            packet = new PacketPlayOutEntityEquipment(ent.ae(), new ArrayList<>(eeqB));
        else
            packet = new PacketPlayOutEntityEquipment(ent.ae(), empty);
        
        sendPackets(packet);
    }
    
    @Override
    public ItemMeta getMeta() {
        return item.getItemMeta();
    }
    
    @Override
    public int getId() {
        return ent.ae();
    }
    
    /**
     * Replaces the single entry rather than adding to it, so eeqB never grows past one pair.
     */
    private void setSlot(EnumItemSlot type, ItemStack item) {
        eeqB.clear();
        eeqB.add(new Pair<>(type, item));
    }
    
    private void sendPackets(Packet<?>... packets) {
        // Writes the packets in order to each player the VFX entity reports in range.
        for (var p : entity.getPlayerInRange()) {
            NetworkManager connection = ((CraftPlayer)p).getHandle().b.a();
            for (var packet : packets)
                connection.a(packet);
        }
    }
    
    /**
     * A null player means a broadcast to everyone in range; otherwise only that player gets the
     * packets.
     */
    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager connection = ((CraftPlayer) player).getHandle().b.a();
        for (var packet : packets)
            connection.a(packet);
    }
    
    /**
     * Converts each radian component to degrees; π/2 becomes 90.0.
     */
    private Vector3f toNMS(EulerAngle angle) {
        return new Vector3f((float) Math.toDegrees(angle.getX())
                , (float) Math.toDegrees(angle.getY())
                , (float) Math.toDegrees(angle.getZ()));
    }

    /**
     * The Y check undoes the constructor's shift: the cloud sits at y - 0.375 + offset, so that
     * amount is taken back out before comparing. The location counts as unchanged only when each
     * axis differs by less than similarity.
     */
    private boolean isSimilar(Location location, double similarity) {
        return Math.abs(cloud.dg() - location.getX()) < similarity && Math.abs(cloud.di()-location.getY() - -0.375 - offset) < similarity && Math.abs(cloud.dm()- location.getZ()) < similarity;
    }

    /**
     * Both ent.dr() and ent.ch() must match the target byte; if either differs, setPosition
     * updates both.
     */
    private boolean isSimilarYaw(float yaw) {
        byte target = rotByte(yaw);
        byte bodyYaw = rotByte(ent.dr());
        byte headYaw = rotByte(ent.ch());
        return bodyYaw == target && headYaw == target;
    }

    /**
     * Maps degrees onto 256 steps and truncates: 90 gives 64, and 270 gives 192, which wraps to
     * -64 as a byte.
     */
    private byte rotByte(float yaw) {
        return (byte)(yaw * 256.0F / 360.0F);
    }
}
