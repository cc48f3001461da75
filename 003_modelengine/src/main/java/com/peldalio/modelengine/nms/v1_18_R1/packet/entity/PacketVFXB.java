/*
 * Shows a single item as a visual effect through a packet-only armor stand linked to an area
 * effect cloud, following the location and yaw of a VFXEntity's entity. The item lives in one
 * equipment slot: eeqB mirrors what setSlot last put there, and equipment packets are built from a
 * copy of it, or from the fixed empty list when the item is hidden. Spawning sends entity, data,
 * attribute and mount packets at once and queues the equipment for a delayed tick. Position and
 * yaw are resent only when they drift past the configured movement resolution or change by at
 * least one protocol rotation step.
 */
package com.peldalio.modelengine.nms.v1_18_R1.packet.entity;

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
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.World;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_18_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketVFXB extends AbstractArmorStand {
    
    /**
     * Equipment payload sent by setItemVisibility(false): the same slot f paired with ItemStack.b.
     */
    private final static List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.f, ItemStack.b));

    private final VFXEntity entity;

    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    /**
     * Starts as the configured item and is replaced by setItem; setMeta changes this stack in
     * place.
     */
    private org.bukkit.inventory.ItemStack item =
            new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    /**
     * Holds at most the one slot/item pair that setSlot last wrote, and is copied whenever it goes
     * into a packet.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketVFXB(VFXEntity entity) {
        // Passes the model's "small" option to the superclass, which supplies the offset and
        // isSmall values used below.
        super(entity.getModel().getOption("small"));
        this.entity = entity;

        Location location = entity.getEntity().getLocation();
        World world = ((CraftWorld) location.getWorld()).getHandle();

        // Both entities are raised by the inherited offset, and the cloud also keeps the 0.375
        // drop that isSimilar takes into account.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() -0.375 + offset, location.getZ());
        cloud.a(0.0F);
        cloud.b(0.0F);
        cloud.c(0.0F);
        cloud.b(10000000);
        cloud.j(true);
        cloud.a(CraftParticle.toNMS(Particle.BLOCK_MARKER, Bukkit.createBlockData(Material.BARRIER)));

        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.o(location.getYaw());
        ent.l(location.getYaw());
        ent.j(true);
        ent.t(true);
        ent.d(true);
        ent.a(isSmall);
        // The slot is filled before the entity is linked to the cloud, so eeqB already holds the
        // item when spawn runs.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        ent.k(cloud);
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), true);
        // Two identical attribute packets are built from the same ent.ep().b() result and sent in
        // sequence.
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.ae(), ent.ep().b());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.ae(), ent.ep().b());
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.ae(), cloud.ai(), true);
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);

        sendPackets(player, sel, emd, ua1, ua2, se, cemd, mount);

        // Equipment is sent as a delayed task, after the spawn packets
        if (isItemVisible()) {
            // Item visibility is checked when spawn runs, but the equipment packet is built only
            // when the ticker runs the task, so it carries whatever eeqB holds at that point.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.ae(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
        }
    }

    @Override
    public void setPosition(Location location) {
        // A teleport happens only if some axis differs from the cloud's stored position by at
        // least movementResolution. With a resolution of 0.05, a 0.03 step on x alone sends
        // nothing. Both entities' stored positions are updated, but only the cloud is teleported.
        if (!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            cloud.g(location.getX(), location.getY() -0.375 + offset, location.getZ());
            ent.g(location.getX(), location.getY() + offset, location.getZ());
            PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);
            sendPackets(tpA);
        }
        // The look packet carries only the byte yaw; its pitch is fixed at 0.
        if (!isSimilarYaw(location.getYaw())) {
            ent.o(location.getYaw());
            ent.l(location.getYaw());
            PacketPlayOutEntity.PacketPlayOutEntityLook tpB = new PacketPlayOutEntity.PacketPlayOutEntityLook(
                    ent.ae(), rotByte(ent.getBukkitYaw()), (byte) 0, false);
            sendPackets(tpB);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        Vector3f headPose = toNMS(rotation);
        ent.a(headPose);

        // Metadata is sent only when ent.ai().a() returns true after the new head pose is applied.
        if (!ent.ai().a())
            return;

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(metadata);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        this.item = item;
        // Reapplying the item's own meta rebuilds the slot and broadcasts the new equipment
        // while the item is visible.
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        // The NMS stack is copied from the Bukkit item after the meta change, so the slot and eeqB
        // always match the latest meta, even while the item is hidden.
        item.setItemMeta(meta);
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        if (!isItemVisible())
            return;
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.ae(), new ArrayList<>(eeqB));
        sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.ae(), ent.ae());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        net.minecraft.world.level.World w = ((CraftWorld) world).getHandle();
        w.b(ent);
    }

    /**
     * Showing the item resends the current eeqB copy; hiding it sends the empty list for the same
     * slot. The entity's own slot is left as it is.
     */
    @Override
    public void setItemVisibility(boolean visible) {
        super.setItemVisibility(visible);
        PacketPlayOutEntityEquipment eeq;
        if (visible)
            eeq = new PacketPlayOutEntityEquipment(ent.ae(), new ArrayList<>(eeqB));
        else
            eeq = new PacketPlayOutEntityEquipment(ent.ae(), empty);
        sendPackets(eeq);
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
     * Clearing before adding keeps eeqB at exactly one pair, so equipment packets never hold stale
     * slots.
     */
    private void setSlot(EnumItemSlot slot, ItemStack item) {
        ent.a(slot, item);
        eeqB.clear();
        eeqB.add(new Pair<>(slot, item));
    }

    /**
     * Sends each packet, in order, to every player returned by entity.getPlayerInRange().
     */
    private void sendPackets(Packet<?>... packets) {
        for (Player pl : entity.getPlayerInRange()) {
            NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
            for (Packet<?> packet : packets) {
                nm.a(packet);
            }
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for (Packet<?> packet : packets) {
            nm.a(packet);
        }
    }

    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    /**
     * The y test compares against where setPosition would place the cloud (y − 0.375 + offset).
     * For y = 64 with offset 0, the target is 63.625.
     */
    private boolean isSimilar(Location location, double resolution) {
        return Math.abs(cloud.dc() - location.getX()) < resolution
                && Math.abs(cloud.de() - location.getY() - -0.375 - offset) < resolution
                && Math.abs(cloud.di() - location.getZ()) < resolution;
    }

    /**
     * Both ent.dm() and ent.ce() must match the new yaw at byte precision. Since one byte step is
     * about 1.41°, smaller turns send no look packet.
     */
    private boolean isSimilarYaw(float yaw) {
        byte locRot = rotByte(yaw);
        byte yRot = rotByte(ent.dm());
        byte yHeadRot = rotByte(ent.ce());
        return yRot == locRot
                && yHeadRot == locRot;
    }

    /**
     * Scales degrees to 256 steps per turn. 90° gives 64; 270° gives 192, which the narrowing cast
     * turns into −64, the same byte as −90°.
     */
    private byte rotByte(float rot) {
        return (byte) (rot * 256.0F / 360.0F);
    }
}
