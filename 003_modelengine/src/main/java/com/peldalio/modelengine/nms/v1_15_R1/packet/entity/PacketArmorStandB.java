/*
 * Shows one model part as a packet-only armor stand that rides an invisible area effect cloud. The
 * cloud has zero radius, a long duration and a barrier particle, and it sits 0.375 below the
 * stand. spawn sends the stand, then the cloud, then a mount packet linking them. setPosition
 * moves the cloud with a relative move or a teleport and sends only a look packet for the stand,
 * which rides along on the client. Marker toggling, item handling and sending rules are the same
 * as in PacketArmorStandA.
 */
package com.peldalio.modelengine.nms.v1_15_R1.packet.entity;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;

import net.minecraft.server.v1_15_R1.EntityAreaEffectCloud;
import net.minecraft.server.v1_15_R1.EntityArmorStand;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.NBTTagCompound;
import net.minecraft.server.v1_15_R1.NetworkManager;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketListenerPlayOut;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntity;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_15_R1.PacketPlayOutMount;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_15_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_15_R1.Vector3f;
import net.minecraft.server.v1_15_R1.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_15_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandB extends AbstractArmorStand {
    private final ModeledEntity modeledEntity;

    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;
    private ItemStack item;
    private final EnumItemSlot slot;
    private net.minecraft.server.v1_15_R1.ItemStack nmsItem;

    /**
     * Counts consecutive setPosition calls outside occluding blocks while the marker flag is off;
     * it resets to 0 on each toggle.
     */
    private int markerTick;

    public PacketArmorStandB(Location location, PartEntity model) {
        super(model);
        this.item = new ItemStack(ModelEngineAPI.api.getConfigManager().item);
        this.slot = EnumItemSlot.HEAD;
        this.markerTick = 0;
        World world = ((CraftWorld) location.getWorld()).getHandle();

        // The cloud's Y is the location's Y plus offset minus 0.375; setPosition keeps this gap.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375D + offset, location.getZ());
        // Zero radius and growth keep the cloud from spreading, and the long duration keeps it
        // from expiring.
        cloud.setRadius(0.0F);
        cloud.setRadiusOnUse(0.0F);
        cloud.setRadiusPerTick(0.0F);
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
        // Riding links the stand to the cloud, so the mount packet built from the cloud lists the
        // stand as passenger.
        ent.startRiding(cloud);
        this.modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        // Full metadata (true) is sent on spawn for both entities, while later updates send only
        // changed values.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        // The mount packet is last because the client must already know both the cloud and the
        // stand.
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);
        sendPackets(player, sel, emd, ua1, ua2, se, cemd, mount);
        // The equipment packet is deferred through the ticker and reads nmsItem when it runs.
        if (isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), slot, nmsItem);
                sendPackets(player, eeq);
            });
    }

    @Override
    public void setPosition(Location location) {
        // Cloning keeps the caller's Location unchanged.
        location = location.clone().add(0, offset, 0);
        // Distances in blocks from the cloud's current position, taken before the cloud is moved
        // and used only to choose the packet type.
        double x = location.getX() - cloud.locX();
        double y = location.getY() + -0.375D - cloud.locY();
        double z = location.getZ() - cloud.locZ();
        // Deltas in 1/4096-block units from rounded fixed-point positions, e.g. moving x from 10.0
        // to 10.5 gives 43008 - 40960 = 2048. Eight blocks would be 32768, past the short maximum
        // of 32767.
        short dx = (short) (Math.round(location.getX() * 4096.0D) - Math.round(cloud.locX() * 4096.0D));
        short dy = (short) (Math.round((location.getY() + -0.375D) * 4096.0D) - Math.round(cloud.locY() * 4096.0D));
        short dz = (short) (Math.round(location.getZ() * 4096.0D) - Math.round(cloud.locZ() * 4096.0D));
        // The cloud is moved before the packet is built, so a teleport carries the new position.
        cloud.setLocation(location.getX(), location.getY() + -0.375D, location.getZ(), 0, 0);
        Packet<PacketListenerPlayOut> o;
        // A move of 8 blocks or more on any axis uses a teleport because the relative deltas would
        // not fit in a short.
        if (Math.abs(x) >= 8.0D || Math.abs(y) >= 8.0D || Math.abs(z) >= 8.0D) {
            o = new PacketPlayOutEntityTeleport(cloud);
        } else {
            o = new PacketPlayOutEntity.PacketPlayOutRelEntityMove(cloud.getId(), dx, dy, dz, false);
        }
        // The stand's server position is updated, but clients move it through the cloud, so only
        // its yaw is sent.
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), 0.0F);
        ent.yaw = location.getYaw();
        // Yaw is packed into 256 steps per turn: 90° becomes 64, and 180° becomes 128, which the
        // byte cast turns into -128.
        PacketPlayOutEntity.PacketPlayOutEntityLook tpB = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(),
                (byte) (ent.yaw * 256.0F / 360.0F), (byte) 0, false
        );
        PacketPlayOutEntityMetadata emd = null;
        // Occlusion is tested at the stand's offset position; the marker turns off at once and
        // returns only after the count passes the configured markerTick.
        if (ent.isMarker() && location.getBlock().getType().isOccluding()) {
            markerTick = 0;
            ent.setMarker(false);
            emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        } else if (!ent.isMarker() && !location.getBlock().getType().isOccluding()) {
            ++markerTick;
            if (markerTick > ModelEngineAPI.api.getConfigManager().markerTick) {
                markerTick = 0;
                ent.setMarker(true);
                emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
            }
        }
        // Metadata goes first, then the cloud move, then the stand's look.
        if (emd != null) {
            sendPackets(emd, o, tpB);
        } else {
            sendPackets(o, tpB);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // Radians become degrees, so π/2 becomes a head pose of 90.
        Vector3f headPose = toNMS(rotation);
        ent.setHeadPose(headPose);
        // No metadata packet is sent when a() on the data watcher returns false.
        if (!ent.getDataWatcher().a())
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
        // The stored item is changed in place and nmsItem is rebuilt even while hidden, so a later
        // spawn or reveal carries it.
        this.item.setItemMeta(meta);
        setSlot(CraftItemStack.asNMSCopy(item));
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), this.slot, this.nmsItem);
        if (isItemVisible())
            sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        // The cloud and the stand are destroyed together; a null player broadcasts to the range.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[]{cloud.getId(), ent.getId()});
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        // Only the stand is added to the server world; the cloud stays packet-only.
        w.addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
        // Hiding sends ItemStack.a in place of nmsItem while the stored item is kept; the packet
        // is sent whether or not visibility changed.
        super.setItemVisibility(visible);
        PacketPlayOutEntityEquipment eeq;
        if (visible) {
            eeq = new PacketPlayOutEntityEquipment(ent.getId(), this.slot, this.nmsItem);
        } else {
            eeq = new PacketPlayOutEntityEquipment(ent.getId(), this.slot, net.minecraft.server.v1_15_R1.ItemStack.a);
        }
        sendPackets(eeq);
    }

    @Override
    public ItemMeta getMeta() {
        return item.getItemMeta();
    }

    @Override
    public int getId() {
        // The id is the stand's, not the cloud's.
        return ent.getId();
    }

    private void setSlot(net.minecraft.server.v1_15_R1.ItemStack item) {
        this.nmsItem = item;
    }

    private void sendPackets(Packet<?>... packets) {
        // Null or offline players in the range list are skipped.
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl == null || !pl.isOnline())
                continue;
            NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
            for (Packet<?> packet : packets)
                nm.sendPacket(packet);
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player means broadcasting to the whole range.
        if (player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for (Packet<?> packet : packets)
            nm.sendPacket(packet);
    }

    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }
}
