/*
 * Shows one model part to players as an armor stand paired with an area effect cloud, both driven
 * by packets. The constructor places the cloud 0.375 below the stand, gives the stand a copy of
 * the configured item mirrored in eeqB, and links the stand to the cloud. spawn sends both
 * entities and a mount packet built from the cloud, then sends equipment later through the model
 * ticker while the item is visible. setPosition teleports only the cloud and sends a separate look
 * packet for the stand's yaw. The other mutators broadcast to every player in range of the modeled
 * entity.
 */
package com.peldalio.modelengine.nms.v1_18_R1.packet.entity;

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

public class PacketArmorStandB extends AbstractArmorStand {

    /**
     * One-entry equipment list sent in place of eeqB while the item is hidden; it is static, so
     * every instance shares it.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.f, ItemStack.b));

    // NMS classes
    private final ModeledEntity modeledEntity;
    /**
     * Sits 0.375 below the stand, is the only entity teleported by setPosition, and is destroyed
     * together with the stand.
     */
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    // Info
    private org.bukkit.inventory.ItemStack item;

    // Packet info
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketArmorStandB(Location location, PartEntity model) {
        super(model);
        item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The terms -0.375 + offset here must match the same terms in setPosition and isSimilar,
        // which both work from the cloud's coordinates.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375 + offset, location.getZ());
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
        // The slot and eeqB are filled before any spawn can send them.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        ent.k(cloud);
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.ae(), ent.ep().b());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.ae(), ent.ep().b());
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.ae(), cloud.ai(), true);
        // The mount packet is built from the cloud and sent after both spawn packets, so the
        // client already knows both entity ids when it arrives.
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);

        sendPackets(player, sel, emd, ua1, ua2, se, cemd, mount);

        // The lambda copies eeqB when the delayed task runs, so the current item is sent rather
        // than the item held at spawn time.
        if (isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.ae(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
    }

    @Override
    public void setPosition(Location location) {
        // Position and yaw are checked separately. A move beyond the resolution teleports only the
        // cloud, while the stand's coordinates are updated locally. A yaw change on its own sends
        // only a look packet.
        if (!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            cloud.g(location.getX(), location.getY() + -0.375 + offset, location.getZ());
            ent.g(location.getX(), location.getY() + offset, location.getZ());

            PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);
            sendPackets(tpA);
        }

        if (!isSimilarYaw(location.getYaw())) {
            ent.o(location.getYaw());
            ent.l(location.getYaw());

            // The yaw is read back from ent after the two setters above and quantised by rotByte;
            // the pitch is fixed at 0.
            PacketPlayOutEntity.PacketPlayOutEntityLook tpB = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.ae(), this.rotByte(this.ent.getBukkitYaw()), (byte) 0, false);
            sendPackets(tpB);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        Vector3f headPose = toNMS(rotation);
        // EulerAngle holds radians and the pose takes degrees, so an X of π/2 becomes 90.
        ent.a(headPose);

        // No need to update the head pose packet anymore
        if (!ent.ai().a())
            return;

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(metadata);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        // setMeta stores the new item's own meta back and resends equipment while the item is visible.
        this.item = item;
        setMeta(this.item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        // The slot and eeqB are refreshed even while hidden; the equipment packet is built and
        // broadcast only while the item is visible.
        this.item.setItemMeta(meta);
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        if (isItemVisible()) {
            PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.ae(), new ArrayList<>(eeqB));
            sendPackets(eeq);
        }
    }

    @Override
    public void despawn(Player player) {
        // Destroys the cloud and the stand in one packet, either for one player or, if the player
        // is null, for everyone in range.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.ae(), ent.ae());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Only the stand is passed to the world; the cloud is not.
        w.b(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
        // Broadcasts either a fresh copy of eeqB or the fixed empty list to everyone in range.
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
        // Reports the stand's id, not the cloud's.
        return ent.ae();
    }

    // --- Shortcuts ---

    private void setSlot(EnumItemSlot slot, ItemStack item) {
        ent.a(slot, item);
        // eeqB always holds only the last slot set, so every equipment packet carries a single
        // pair.
        eeqB.clear();
        eeqB.add(new Pair<>(slot, item));
    }

    private void sendPackets(Packet<?>... packets) {
        // Sends every packet, in order, to each player the modeled entity lists as in range.
        for (Player pl : modeledEntity.getPlayerInRange()) {
            NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
            for (Packet<?> packet : packets)
                nm.a(packet);
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player falls back to the broadcast overload.
        if (player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for (Packet<?> packet : packets)
            nm.a(packet);
    }

    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    private boolean isSimilar(Location location, double resolution) {
        // Compares against the cloud. Location y 64 with offset 1 puts the cloud at 64.625, and
        // 64.625 - 64 + 0.375 - 1 gives 0, which is within any positive resolution.
        return Math.abs(cloud.dc() - location.getX()) < resolution &&
                Math.abs(cloud.de() - location.getY() - -0.375 - offset) < resolution &&
                Math.abs(cloud.di() - location.getZ()) < resolution;
    }

    private boolean isSimilarYaw(float yaw) {
        // Both rotation values of ent must quantise to the same byte as the new yaw; otherwise
        // setPosition sends a look packet.
        byte locRot = rotByte(yaw);
        byte yRot = rotByte(ent.dm());
        byte yHeadRot = rotByte(ent.ce());

        return yRot == locRot && yHeadRot == locRot;
    }

    private byte rotByte(float rot) {
        // Scales degrees to 256 steps per turn, so 45 gives 32 and turns under about 1.4 degrees
        // round to the same byte.
        return (byte) (rot * 256.0F / 360.0F);
    }
}
