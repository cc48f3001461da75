/*
 * Shows one model part to players as a packet-only armor stand paired with an area effect cloud.
 * The constructor builds both entities, spawn sends both along with a mount packet built from the
 * cloud, and despawn destroys both. Position and yaw are checked separately. A move sends a
 * teleport for the cloud only, and a turn sends a look packet for the armor stand. Item, slot list
 * and entity state are shared across methods, so each equipment or metadata packet reflects the
 * last setter. A null player in spawn or despawn broadcasts to everyone in range of the modeled
 * entity.
 */
package com.peldalio.modelengine.nms.v1_18_R2.packet.entity;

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

public class PacketArmorStandB extends AbstractArmorStand {

    /**
     * Sent in place of slots while the item is hidden, and built with the same slot constant that
     * setSlot fills.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty
            = Collections.singletonList(new Pair<>(EnumItemSlot.f, ItemStack.b));
    private final ModeledEntity modeledEntity;

    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand armorStand;

    /**
     * Starts as a copy of the configured item. setItem and setMeta change it, and slots is rebuilt
     * from it each time.
     */
    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    /**
     * Holds exactly one pair after construction, because setSlot clears the list before adding.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> slots = new ArrayList<>();

    public PacketArmorStandB(Location spawnLoc, PartEntity partEntity) {
        super(partEntity);

        WorldServer world = ((CraftWorld) spawnLoc.getWorld()).getHandle();
        // The cloud sits at the armor stand's Y plus -0.375. setPosition and isSimilar use the
        // same -0.375, and changing it in only one place would make the similarity check fail on
        // every call.
        cloud = new EntityAreaEffectCloud(world,
                spawnLoc.getX(), spawnLoc.getY() + -0.375 + offset, spawnLoc.getZ());
        cloud.a(0f);
        cloud.b(0f);
        cloud.c(0f);
        cloud.b(10000000);
        cloud.j(true);
        cloud.a(CraftParticle.toNMS(Particle.BLOCK_MARKER, Bukkit.createBlockData(Material.BARRIER)));

        // The stored Y includes offset, matching the value setPosition writes later.
        armorStand = new EntityArmorStand(world,
                spawnLoc.getX(), spawnLoc.getY() + offset, spawnLoc.getZ());
        armorStand.o(spawnLoc.getYaw());
        armorStand.l(spawnLoc.getYaw());
        armorStand.j(true);
        armorStand.t(true);
        armorStand.d(true);
        armorStand.a(isSmall);

        // This runs before modeledEntity is assigned, which works because setSlot sends nothing.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        armorStand.k(cloud);
        modeledEntity = partEntity.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        // The armor stand's spawn, metadata and attributes go first, then the cloud's spawn and
        // metadata, and the mount packet last.
        PacketPlayOutSpawnEntityLiving livingSpawn = new PacketPlayOutSpawnEntityLiving(armorStand);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(
                armorStand.ae(), armorStand.ai(), true);
        PacketPlayOutUpdateAttributes updateAttributes = new PacketPlayOutUpdateAttributes(
                armorStand.ae(), armorStand.eq().b());

        PacketPlayOutUpdateAttributes updateAttributes2 = new PacketPlayOutUpdateAttributes(
                armorStand.ae(), armorStand.eq().b());
        PacketPlayOutSpawnEntity hitboxSpawn = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata hitboxMetadata = new PacketPlayOutEntityMetadata(
                cloud.ae(), cloud.ai(), true);
        // It is built from the cloud and sent after both spawn packets, so the client already has
        // both entities when it arrives.
        PacketPlayOutMount mounted = new PacketPlayOutMount(cloud);

        sendPackets(player,
                livingSpawn,
                metadata,
                updateAttributes,
                updateAttributes2,
                hitboxSpawn,
                hitboxMetadata,
                mounted);

        // Visibility is checked now, but the slots are copied when the delayed task runs, so an
        // item set in between is the one sent.
        if (isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment equipment = new PacketPlayOutEntityEquipment(armorStand.ae(), new ArrayList<>(slots));
                sendPackets(player, equipment);
            });
    }

    @Override
    public void setPosition(Location loc) {
        // For example, with loc Y 64 and offset 0 the cloud stands at 63.625, and isSimilar
        // computes 63.625 - 64 + 0.375 = 0, so no teleport is sent.
        if (!isSimilar(loc, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            cloud.g(loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());
            // The armor stand's stored position is updated here, but only the cloud's teleport
            // packet is sent.
            armorStand.g(loc.getX(), loc.getY() + offset, loc.getZ());

            PacketPlayOutEntityTeleport hitboxTeleport = new PacketPlayOutEntityTeleport(cloud);
            sendPackets(hitboxTeleport);
        }

        // This is checked independently of position, so turning in place still sends a look packet
        // and moving without turning does not.
        if (!isSimilarYaw(loc.getYaw())) {
            armorStand.o(loc.getYaw());
            armorStand.l(loc.getYaw());
            // The yaw is read back through getBukkitYaw after the update and packed with rotByte.
            // Pitch is sent as 0 and the last argument is false.
            PacketPlayOutEntity.PacketPlayOutEntityLook headLook = new PacketPlayOutEntity.PacketPlayOutEntityLook(
                    armorStand.ae(), rotByte(armorStand.getBukkitYaw()), (byte) 0, false);
            sendPackets(headLook);
        }
    }

    @Override
    public void setRotation(EulerAngle eulerAngle) {
        Vector3f nmsAngle = toNMS(eulerAngle);
        // EulerAngle radians arrive here already turned into degrees by toNMS.
        armorStand.a(nmsAngle);
        if (!armorStand.ai().a())
            return;
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(
                armorStand.ae(), armorStand.ai(), false);
        sendPackets(metadata);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        this.item = item;
        // The new item's own meta is applied back so setMeta rebuilds the slot and sends the
        // update.
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        this.item.setItemMeta(meta);
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        // The copy keeps the packet's pair stable even after a later setSlot clears the list. The
        // packet is built even while hidden but is sent only when visible.
        PacketPlayOutEntityEquipment equipment = new PacketPlayOutEntityEquipment(armorStand.ae(), new ArrayList<>(slots));
        if (isItemVisible())
            sendPackets(equipment);
    }

    @Override
    public void despawn(Player player) {
        // Both ids go in one packet, so one send removes the cloud and the armor stand together.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(
                cloud.ae(),
                armorStand.ae()
        );
        sendPackets(player, destroy);
    }

    /**
     * Only the armor stand is passed to the world; the cloud is not.
     */
    @Override
    public void spawnToWorld(World world) {
        ((net.minecraft.world.level.World)((CraftWorld) world).getHandle()).b(armorStand);
    }

    @Override
    public int getId() {
        return armorStand.ae();
    }

    @Override
    public void setItemVisibility(boolean itemVisibility) {
        super.setItemVisibility(itemVisibility);
        // This goes to everyone in range either way: hiding sends the empty pair, and showing
        // resends the current item.
        PacketPlayOutEntityEquipment equipment = itemVisibility ?
                new PacketPlayOutEntityEquipment(armorStand.ae(), new ArrayList<>(slots)) :
                new PacketPlayOutEntityEquipment(armorStand.ae(), empty);
        sendPackets(equipment);
    }

    @Override
    public ItemMeta getMeta() {
        return this.item.getItemMeta();
    }

    /**
     * The pair is replaced rather than appended, which keeps slots at one entry.
     */
    private void setSlot(EnumItemSlot slot, ItemStack stack) {
        slots.clear();
        slots.add(new Pair<>(slot, stack));
    }

    private void sendPackets(Packet<?>... packets) {
        // Each player returned by getPlayerInRange gets every packet, in argument order.
        for (Player viewer : modeledEntity.getPlayerInRange()) {
            NetworkManager connection = ((CraftPlayer) viewer).getHandle().b.a();
            for (Packet<?> packet : packets)
                connection.a(packet);
        }
    }

    private void sendPackets(Player viewer, Packet<?>... packets) {
        // A null viewer means all players in range, which is how spawn and despawn broadcast.
        if (viewer == null) {
            sendPackets(packets);
            return;
        }

        NetworkManager connection = ((CraftPlayer) viewer).getHandle().b.a();
        for (Packet<?> packet : packets)
            connection.a(packet);
    }

    private Vector3f toNMS(EulerAngle eulerAngle) {
        // Bukkit EulerAngle components are radians, so PI/2 becomes 90 degrees.
        return new Vector3f((float) Math.toDegrees(eulerAngle.getX()), (float) Math.toDegrees(eulerAngle.getY()), (float) Math.toDegrees(eulerAngle.getZ()));
    }

    private boolean isSimilar(Location loc, double precision) {
        // The Y test undoes both the -0.375 and offset that were added when the cloud was placed.
        // Each axis must differ by strictly less than precision, so a difference of exactly
        // precision counts as a move.
        return Math.abs(cloud.dc() - loc.getX()) < precision
                && Math.abs(cloud.de() - loc.getY() - -0.375 - offset) < precision
                && Math.abs(cloud.di() - loc.getZ()) < precision;
    }

    private boolean isSimilarYaw(float yaw) {
        // Both stored yaws must equal the new yaw at byte precision. For example, 90.0 and 90.5
        // both give 64 and count as unchanged, while 91.5 gives 65.
        byte newYaw = rotByte(yaw);
        byte hYaw = rotByte(armorStand.dn());
        byte rYaw = rotByte(armorStand.ce());

        return hYaw == newYaw
                && rYaw == newYaw;
    }

    private byte rotByte(float rot) {
        // 360 degrees map to 256 steps. 180 gives 128, which the byte cast wraps to -128, and -90
        // gives -64.
        return (byte)(rot * 256.0F / 360.0F);
    }
}
