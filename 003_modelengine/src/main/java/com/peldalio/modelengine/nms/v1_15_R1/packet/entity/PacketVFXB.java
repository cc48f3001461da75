/*
 * Shows a model part to players through packets alone: an invisible, silent marker armor stand
 * carrying a head item rides an invisible zero-radius area-effect cloud. Both are built as server
 * entities, but clients learn about them through spawn, metadata, mount, equipment, teleport, look
 * and destroy packets. Moves teleport only the cloud, yaw turns go to the stand, and head-pose
 * changes resend metadata only when the data watcher reports a change. The head item is held as an
 * NMS copy in nmsItem, and packets go to one player or, when none is given, to every player in
 * range of the VFX entity.
 */
package com.peldalio.modelengine.nms.v1_15_R1.packet.entity;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.vfx.VFXEntity;

import net.minecraft.server.v1_15_R1.EntityAreaEffectCloud;
import net.minecraft.server.v1_15_R1.EntityArmorStand;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.Packet;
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
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_15_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketVFXB extends AbstractArmorStand {

    private final VFXEntity entity;
    /**
     * Vehicle for the stand, kept 0.375 below it so that setPosition and isSimilar can move and
     * compare the pair as one point.
     */
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    private ItemStack item = new ItemStack(ModelEngineAPI.api.getConfigManager().item);
    private final EnumItemSlot slot = EnumItemSlot.HEAD;
    private net.minecraft.server.v1_15_R1.ItemStack nmsItem;

    public PacketVFXB(VFXEntity entity) {
        super(entity.getModel().getOption("small"));
        this.entity = entity;
        Location loc = entity.getEntity().getLocation();
        WorldServer nmsWorldServer = ((CraftWorld) loc.getWorld()).getHandle();

        cloud = new EntityAreaEffectCloud(nmsWorldServer, loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());
        // Zero radius and growth plus a duration of 10,000,000 ticks keep the cloud from spreading
        // or ending on its own.
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(nmsWorldServer, loc.getX(), loc.getY() + offset, loc.getZ());
        ent.yaw = loc.getYaw();
        ent.setHeadRotation(loc.getYaw());
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        // This only stores the NMS copy in nmsItem, so the item reaches clients through equipment
        // packets alone.
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));
        // The riding link is what PacketPlayOutMount(cloud) describes to clients in spawn.
        ent.startRiding(cloud);
    }

    @Override
    public void spawn(Player p) {
        PacketPlayOutSpawnEntityLiving spawnEntity = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata spawnMetadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes spawnAttributes = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());
        PacketPlayOutUpdateAttributes spawnAttributes2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());


        PacketPlayOutSpawnEntity spawnEntity2 = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata spawnMetadata2 = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);

        sendPackets(p, spawnEntity, spawnMetadata,
                spawnAttributes, spawnAttributes2, spawnEntity2, spawnMetadata2, mount);
        if (isItemVisible()) {
            // The equipment packet runs on a later ticker pass, not in the same batch as the spawn
            // packets above.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment spawnEquipment = new PacketPlayOutEntityEquipment(ent.getId(), slot, nmsItem);
                sendPackets(p, spawnEquipment);
            });
        }
    }

    @Override
    public void setPosition(Location loc) {
        // Each axis is checked on its own: with a resolution of 0.1, a move of 0.05 in x alone
        // sends nothing. Only the cloud is teleported, and the stand follows as its passenger.
        if (!isSimilar(loc, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            cloud.f(loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());
            ent.f(loc.getX(), loc.getY() + offset, loc.getZ());
            PacketPlayOutEntityTeleport teleport = new PacketPlayOutEntityTeleport(cloud);
            sendPackets(teleport);
        }

        // Yaw is compared after being turned into a 1/256-turn byte, so changes smaller than one
        // step send no look packet.
        if (!isSimilarYaw(loc.getYaw())) {
            ent.yaw = loc.getYaw();
            ent.setHeadRotation(loc.getYaw());
            PacketPlayOutEntity.PacketPlayOutEntityLook look = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(), rotByte(ent.yaw), (byte) 0, false);
            sendPackets(look);
        }
    }

    @Override
    public void setRotation(EulerAngle rot) {
        Vector3f vector = toNMS(rot);
        ent.setHeadPose(vector);
        // When setting the pose left no changed watcher entries, there is nothing to send.
        if(!ent.getDataWatcher().a())
            return;

        // Passing false sends only the changed entries, not the whole watcher.
        PacketPlayOutEntityMetadata spawnMetadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(spawnMetadata);
    }

    @Override
    public void setItem(ItemStack item) {
        this.item = item;
        // Goes through setMeta, which rebuilds the NMS copy and broadcasts it when the item is
        // visible.
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        item.setItemMeta(meta);
        setSlot(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item));

        if (!isItemVisible())
            return;
        PacketPlayOutEntityEquipment spawnEquipment = new PacketPlayOutEntityEquipment(ent.getId(), slot, nmsItem);
        sendPackets(spawnEquipment);
    }

    @Override
    public void despawn(Player p) {
        // One destroy packet removes both the cloud and the stand for the player.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());
        sendPackets(p, destroy);
    }

    @Override
    public void spawnToWorld(World world) {
        ((net.minecraft.server.v1_15_R1.World) ((CraftWorld) world).getHandle()).addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean b) {
        super.setItemVisibility(b);
        PacketPlayOutEntityEquipment spawnEquipment;
        // Showing resends the stored copy. Hiding sends ItemStack.a in the head slot instead and
        // leaves nmsItem untouched, so it can be shown again later.
        if (b)
            spawnEquipment = new PacketPlayOutEntityEquipment(ent.getId(), slot, nmsItem);
        else
            spawnEquipment = new PacketPlayOutEntityEquipment(ent.getId(), slot, net.minecraft.server.v1_15_R1.ItemStack.a);

        sendPackets(spawnEquipment);
    }

    @Override
    public ItemMeta getMeta() {
        return item.getItemMeta();
    }

    @Override
    public int getId() {
        return ent.getId();
    }

    /**
     * The stored stack is the one used by every later equipment packet; the stand's own slots are
     * never written.
     */
    private void setSlot(EnumItemSlot slot, net.minecraft.server.v1_15_R1.ItemStack nmsItem) {
        this.nmsItem = nmsItem;
    }

    private void sendPackets(Packet<?>... packet) {
        // Each in-range player gets every packet in the order given.
        for (Player p : entity.getPlayerInRange())
            for (Packet<?> pa : packet)
                ((CraftPlayer)p).getHandle().playerConnection.networkManager.sendPacket(pa);
    }
    private void sendPackets(Player p, Packet<?>... packet) {
        // A null player means broadcast to everyone in range, which lets spawn and despawn also
        // serve as area-wide calls.
        if (p == null) {
            sendPackets(packet);
            return;
        }
        for (Packet<?> pa : packet)
            ((CraftPlayer)p).getHandle().playerConnection.networkManager.sendPacket(pa);
    }

    private Vector3f toNMS(EulerAngle ea) {
        // EulerAngle holds radians while the pose vector takes degrees, so π/2 becomes 90.
        return new Vector3f((float) Math.toDegrees(ea.getX()), (float) Math.toDegrees(ea.getY()), (float) Math.toDegrees(ea.getZ()));
    }

    private boolean isSimilar(Location loc, double similar) {
        double dX = Math.abs(cloud.locX() - loc.getX());
        // Removes the cloud's -0.375 + offset shift, so the cloud's position is compared with the
        // raw target location.
        double dY = Math.abs(cloud.locY() - loc.getY() - -0.375 - offset);
        double dZ = Math.abs(cloud.locZ() - loc.getZ());
        return dX < similar && dY < similar && dZ < similar;
    }
    private boolean isSimilarYaw(float yaw) {
        byte loc = rotByte(yaw);
        byte ent = rotByte(this.ent.yaw);
        byte head = rotByte(this.ent.getHeadRotation());

        // Body yaw and head rotation must both already match; if either differs, setPosition sends
        // a look packet.
        return ent == loc && head == loc;
    }

    private byte rotByte(float yaw) {
        // A full turn maps onto 256 steps, so 45° gives 32, and 180° gives 128, which the byte
        // cast wraps to -128.
        return (byte)(yaw * 256.0F / 360.0F);
    }
}
