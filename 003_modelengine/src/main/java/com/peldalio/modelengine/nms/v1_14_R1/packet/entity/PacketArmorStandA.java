/*
 * Shows one model part to players as an invisible, silent, gravity-free marker armor stand that
 * exists only through packets unless spawnToWorld adds it to a world. Each change to position,
 * head pose, marker state or item is stored on the NMS stand first, and then packets built from
 * the stand are sent. They go either to one player or, through sendPackets, to every online player
 * in range of the owning modeled entity. The head item is kept both as a Bukkit ItemStack and as
 * its NMS copy in nmsItem, and setMeta keeps the two matched.
 */
package com.peldalio.modelengine.nms.v1_14_R1.packet.entity;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;

import net.minecraft.server.v1_14_R1.EntityArmorStand;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.NBTTagCompound;
import net.minecraft.server.v1_14_R1.NetworkManager;
import net.minecraft.server.v1_14_R1.Packet;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_14_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_14_R1.Vector3f;
import net.minecraft.server.v1_14_R1.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandA extends AbstractArmorStand {

    private final ModeledEntity modeledEntity;
    private final EntityArmorStand ent;
    /**
     * Starts as the item set in ConfigManager; setItem replaces it and setMeta changes its meta.
     */
    private ItemStack item = new ItemStack(ModelEngineAPI.api.getConfigManager().item);
    private final EnumItemSlot slot = EnumItemSlot.HEAD;
    private net.minecraft.server.v1_14_R1.ItemStack nmsItem;
    /**
     * Counts calls at non-occluding spots since the marker flag was cleared, and is reset to 0
     * whenever the flag changes.
     */
    private int markerTick = 0;

    public PacketArmorStandA(Location location, PartEntity model) {
        super(model);
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The stand is placed offset blocks above the location, the same shift that setPosition
        // applies.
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
        // Filling nmsItem here gives spawn and setItemVisibility an item before setItem or setMeta
        // is ever called.
        setSlot(CraftItemStack.asNMSCopy(item));
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        // Built with true, so a fresh spawn gets the full data watcher contents rather than only
        // changed values.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());

        sendPackets(player, sel, emd, ua1, ua2);

        // The equipment packet goes out later through a delayed task of the model ticker, not with
        // the spawn packets, and only while the item is visible.
        if (isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), slot, nmsItem);

                sendPackets(player, eeq);
            });
    }

    @Override
    public void setPosition(Location location) {
        // Cloning keeps the caller's Location unchanged while offset is added.
        location = location.clone().add(0, offset, 0);
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), 0);
        ent.yaw = location.getYaw();

        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
        PacketPlayOutEntityMetadata emd = null;
        // The marker flag is cleared at once on an occluding block but set again only after more
        // than the configured markerTick calls at non-occluding spots. With markerTick 3 it comes
        // back on the fourth such call, and occluding calls in between leave the counter as it is.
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

        // The metadata goes before the teleport, so players get the marker change first.
        if (emd != null)
            sendPackets(emd, tp);
        else
            sendPackets(tp);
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
        // Going through setMeta rebuilds the NMS copy and sends it if the item is visible.
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        item.setItemMeta(meta);

        setSlot(CraftItemStack.asNMSCopy(item));
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), slot, nmsItem);
        // The NMS copy is rebuilt even while the item is hidden, so a later
        // setItemVisibility(true) shows the latest item.
        if (isItemVisible())
            sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        // With a null player, the destroy goes to everyone in range instead of one client.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(ent.getId());

        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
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
     * Sends all packets, in order, to each online player in range, and skips null entries in the
     * range collection.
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
        // packets, in range or not.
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
