/*
 * Shows one model part to players as an invisible marker armor stand that rides an area effect
 * cloud, both known to players only through packets. Spawning sends both entities and then a mount
 * packet, so the client keeps the stand seated on the cloud. setPosition moves the cloud with a
 * relative move or a teleport and only turns the stand. Head pose, marker state and the head item
 * reach players as stand metadata and equipment packets, sent to one player or to every online
 * player in range of the owning modeled entity.
 */
package com.peldalio.modelengine.nms.v1_14_R1.packet.entity;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;

import net.minecraft.server.v1_14_R1.EntityAreaEffectCloud;
import net.minecraft.server.v1_14_R1.EntityArmorStand;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.NBTTagCompound;
import net.minecraft.server.v1_14_R1.NetworkManager;
import net.minecraft.server.v1_14_R1.Packet;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntity;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_14_R1.PacketPlayOutMount;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_14_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_14_R1.Vector3f;
import net.minecraft.server.v1_14_R1.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_14_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandB extends AbstractArmorStand {

    private final ModeledEntity modeledEntity;
    /**
     * Carries the stand: movement packets are sent only for the cloud, and the stand follows it by
     * riding.
     */
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;
    private ItemStack item = new ItemStack(ModelEngineAPI.api.getConfigManager().item);
    private final EnumItemSlot slot = EnumItemSlot.HEAD;
    private net.minecraft.server.v1_14_R1.ItemStack nmsItem;
    private int markerTick = 0;

    public PacketArmorStandB(Location location, PartEntity model) {
        super(model);
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The cloud sits 0.375 blocks below the stand's y, and setPosition keeps the same gap.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375 + offset, location.getZ());
        // Zero radius in all three settings keeps the cloud from covering any area, and the long
        // duration keeps it from ending while the part is shown.
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.yaw = location.getYaw();
        ent.setNoGravity(true);
        NBTTagCompound tag = new NBTTagCompound();
        ent.b(tag);
        tag.setInt("DisabledSlots", 4144959);
        ent.a(tag);
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        setSlot(CraftItemStack.asNMSCopy(item));
        // Mounting on the server side is what lets PacketPlayOutMount(cloud) in spawn list the
        // stand as the cloud's passenger.
        ent.startRiding(cloud);
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        // Built with true, so both new entities get their full data watcher contents.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        // The mount packet is sent after both spawns, so both ids exist on the client when it
        // arrives.
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);

        sendPackets(player, sel, emd, ua1, ua2, se, cemd, mount);

        // The head item is sent later by a delayed task of the model ticker, and only while it is
        // visible.
        if (isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), slot, nmsItem);
                sendPackets(player, eeq);
            });
    }

    @Override
    public void setPosition(Location location) {
        location = location.clone().add(0, offset, 0);
        // These are the full distances from the cloud's last stored position and serve only to
        // choose between a teleport and a relative move.
        double x = location.getX() - cloud.locX;
        double y = location.getY() + -0.375 - cloud.locY;
        double z = location.getZ() - cloud.locZ;
        // Small moves send the difference of the rounded positions, so no rounding error adds up.
        short dx = (short) (Math.round(location.getX() * 4096) - Math.round(cloud.locX * 4096));
        short dy = (short) (Math.round((location.getY() + -0.375) * 4096) - Math.round(cloud.locY * 4096));
        short dz = (short) (Math.round(location.getZ() * 4096) - Math.round(cloud.locZ * 4096));

        // The cloud's stored position changes here, before any packet is built, so a teleport
        // carries the new spot and the next call measures from it.
        cloud.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), 0, 0);
        // Under 8 blocks the delta fits in a short: 7.99 blocks is 32727 units, below 32767, while
        // 8 blocks would be 32768.
        Packet<?> o;
        // A move of 8 blocks or more on any axis becomes a teleport. Smaller moves go as a delta in
        // 1/4096-block units, for example 0.5 blocks becoming 2048.
        if (Math.abs(x) >= 8 || Math.abs(y) >= 8 || Math.abs(z) >= 8)
            o = new PacketPlayOutEntityTeleport(cloud);
        else
            o = new PacketPlayOutEntity.PacketPlayOutRelEntityMove(this.cloud.getId(), dx, dy, dz, false);
        // The stand gets no move or teleport packet of its own, only the look packet with its yaw,
        // because its position follows the cloud it rides.
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), 0);
        ent.yaw = location.getYaw();

        // Yaw is packed into a byte of 256ths of a turn: 90 degrees gives 64, and 270 gives 192,
        // which the byte cast stores as -64.
        PacketPlayOutEntity.PacketPlayOutEntityLook tpB = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(), (byte) (ent.yaw * 256.0f / 360.0f), (byte) 0, false);
        PacketPlayOutEntityMetadata emd = null;
        // The marker flag is cleared at once on an occluding block and set again only after more
        // than the configured markerTick calls at non-occluding spots, so markerTick 3 brings it
        // back on the fourth.
        if (ent.isMarker() && location.getBlock().getType().isOccluding()) {
            markerTick = 0;
            ent.setMarker(false);
            emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        } else if (!ent.isMarker() && !location.getBlock().getType().isOccluding()) {
            markerTick++;
            if (markerTick > ModelEngineAPI.api.getConfigManager().markerTick) {
                markerTick = 0;
                ent.setMarker(true);
                emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
            }
        }

        // Packets go out as metadata, then the cloud's movement, then the stand's look.
        if (emd != null)
            sendPackets(emd, o, tpB);
        else
            sendPackets(o, tpB);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // Bukkit angles are radians and the NMS pose takes degrees, so pi/2 becomes 90.
        Vector3f headPose = toNMS(rotation);
        ent.setHeadPose(headPose);
        // When the data watcher's a() check is false, no packet is sent, though the pose is
        // already stored on the stand.
        if(!ent.getDataWatcher().a())
            return;

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setItem(ItemStack item) {
        this.item = item;
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        item.setItemMeta(meta);

        // The NMS copy is rebuilt even while the item is hidden, so a later
        // setItemVisibility(true) shows the latest item.
        setSlot(CraftItemStack.asNMSCopy(item));
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), slot, nmsItem);
        if (isItemVisible())
            sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        // One packet destroys both the cloud and the stand, so neither stays on the client.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());

        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Only the stand is added to the world, and the cloud stays packet-only.
        w.addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
        super.setItemVisibility(visible);
        PacketPlayOutEntityEquipment eeq;
        if (visible)
            eeq = new PacketPlayOutEntityEquipment(ent.getId(), slot, nmsItem);
        else
            eeq = new PacketPlayOutEntityEquipment(ent.getId(), slot, net.minecraft.server.v1_14_R1.ItemStack.a);
        // Hiding sends ItemStack.a in the head slot, while nmsItem is kept for when the item is
        // shown again.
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

    private void setSlot(net.minecraft.server.v1_14_R1.ItemStack item) {
        nmsItem = item;
    }

    /**
     * Sends all packets, in order, to each online player in range, and skips null entries.
     */
    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange())
            if (pl != null && pl.isOnline()) {
                NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
                for (Packet<?> packet : packets)
                    nm.sendPacket(packet);
            }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player means broadcast to everyone in range; otherwise only that player gets the
        // packets.
        if (player == null)
            sendPackets(packets);
        else {
            NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
            for (Packet<?> packet : packets)
                nm.sendPacket(packet);
        }
    }

    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }
}
