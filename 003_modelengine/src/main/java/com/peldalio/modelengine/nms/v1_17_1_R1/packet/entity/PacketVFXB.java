/*
 * Shows a VFX model part to players through packets. An invisible marker armor stand holding the
 * configured item rides an invisible zero-radius area effect cloud, and both are server-side
 * objects used only to build spawn, teleport, look, metadata and equipment packets. The
 * constructor builds this pair and fills the one-entry equipment list. Spawn, despawn and update
 * methods send to one player or, when that player is null, to every player the VFXEntity reports
 * in range. Position changes move both objects but teleport only the cloud, while yaw, head pose
 * and item changes go to the stand.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity;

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
     * A shared, unmodifiable one-pair list sent in place of eeqB whenever the item is hidden, so
     * hiding never touches the real equipment.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.f, ItemStack.b));
    private final VFXEntity entity;
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;
    /**
     * Starts as a fresh stack of the configured item. setItem replaces it, and setMeta edits it in
     * place.
     */
    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);

    /**
     * After each setSlot call this holds exactly one pair. Callers wrap it in a new ArrayList
     * before building a packet, so a later clear cannot change a packet already built.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketVFXB(VFXEntity vfx) {
        super(vfx.getModel().getOption("small"));
        entity = vfx;
        Location loc = vfx.getEntity().getLocation();
        WorldServer nmsWorld = ((CraftWorld) loc.getWorld()).getHandle();

        // The cloud sits 0.375 below the stand. setPosition and isSimilar use the same -0.375 +
        // offset, so both positions stay in step.
        cloud = new EntityAreaEffectCloud(nmsWorld, loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());

        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));
        ent = new EntityArmorStand(nmsWorld, loc.getX(), loc.getY() + offset, loc.getZ());
        ent.setYRot(loc.getYaw());
        ent.setHeadRotation(loc.getYaw());
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        // The slot is filled at construction, so the first spawn already has equipment to send.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        // Mounting here is what spawnPacket7 later describes to clients.
        ent.startRiding(cloud);
    }

    @Override
    public void spawn(Player play) {
        PacketPlayOutSpawnEntityLiving spawnPacket1 = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata spawnPacket2 = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes spawnPacket3 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes spawnPacket4 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutSpawnEntity spawnPacket5 = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata spawnPacket6 = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(),true);
        PacketPlayOutMount spawnPacket7 = new PacketPlayOutMount(cloud);

        // The stand and the cloud are spawned before the mount packet, because the mount refers to
        // both ids.
        sendPackets(play, spawnPacket1, spawnPacket2, spawnPacket3, spawnPacket4, spawnPacket5, spawnPacket6, spawnPacket7);

        // Equipment goes out in a delayed task rather than with the spawn packets. eeqB is copied
        // when the task runs, so it reflects any item change made before then.
        if (isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(
                    () -> {

                        PacketPlayOutEntityEquipment spawnPacket8 = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                        sendPackets(play, spawnPacket8);
                    }
            );
    }

    @Override
    public void setPosition(Location loc) {
        // The change is measured against the cloud. For example, with a resolution of 0.1 and the
        // cloud at x 10.0, a new x of 10.05 sends nothing, while 10.2 moves both objects.
        if (!isSimilar(loc, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            cloud.g(loc.getX(), loc.getY() + -0.375 + offset, loc.getZ());
            ent.g(loc.getX(), loc.getY() + offset, loc.getZ());
            // Only the cloud is teleported. The stand moves with it through the mount.
            PacketPlayOutEntityTeleport movePacket1 = new PacketPlayOutEntityTeleport(cloud);

            sendPackets(movePacket1);

        }
        // Yaw is compared at byte precision. A turn from 0 to 1 degree gives byte 0 both times, so
        // no look packet is sent.
        if (!isSimilarYaw(loc.getYaw())) {
            ent.setYRot(loc.getYaw());
            ent.setHeadRotation(loc.getYaw());
            PacketPlayOutEntity.PacketPlayOutEntityLook movePacket2 = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(), rotByte(ent.getBukkitYaw()), (byte) 0, false);

            sendPackets(movePacket2);
        }
    }

    @Override
    public void setRotation(EulerAngle rot) {
        Vector3f rotation = toNMS(rot);
        ent.setHeadPose(rotation);

        // The metadata packet is skipped when ent.getDataWatcher().a() returns false.
        if (!ent.getDataWatcher().a())
            return;

        PacketPlayOutEntityMetadata movePacket3 = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);

        sendPackets(movePacket3);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        this.item = item;
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        // This changes the meta of the current item in place, then rebuilds the NMS copy and
        // resends it while the item is visible. setItem goes through here too.
        item.setItemMeta(meta);
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        if (!isItemVisible())
            return;
        // The metadata is stored even while the item is hidden. setItemVisibility(true) later
        // sends this stored list.
        PacketPlayOutEntityEquipment movePacket7 = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        sendPackets(movePacket7);
    }

    @Override
    public void despawn(Player play) {
        // One destroy packet removes both the cloud and the stand for that player.
        PacketPlayOutEntityDestroy despawnPacket1 = new PacketPlayOutEntityDestroy(cloud.getId(), ent.getId());

        sendPackets(play, despawnPacket1);
    }

    /**
     * Only the stand is added to the world. The cloud is never added.
     */
    @Override
    public void spawnToWorld(World world) {
        ((net.minecraft.world.level.World)((CraftWorld)world).getHandle()).addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visibility) {
        // The parent class records the flag, which isItemVisible reads in spawn and setMeta.
        super.setItemVisibility(visibility);

        PacketPlayOutEntityEquipment packet;
        if (visibility) {
            packet = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        } else {
            // Hiding sends the fixed empty list. eeqB keeps the real item so it can be shown
            // again.
            packet = new PacketPlayOutEntityEquipment(ent.getId(), empty);
        }

        sendPackets(packet);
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
        // Clearing first keeps the list at one pair, so repeated setMeta calls do not pile up
        // entries.
        eeqB.clear();
        eeqB.add(new Pair<>(slot, item));
    }

    private void sendPackets(Packet<?>... packets) {
        // Each packet is sent to each in-range player, in the order given.
        for (Player player : entity.getPlayerInRange()) {

            NetworkManager manager = ((CraftPlayer) player).getHandle().b.a();

            for (Packet<?> packet : packets)
                manager.sendPacket(packet);
        }
    }

    private void sendPackets(Player play, Packet<?>... packets) {
        // A null player means broadcast, which is how setPosition, setRotation and setMeta reach
        // everyone in range.
        if (play == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager manager = ((CraftPlayer) play).getHandle().b.a();

        for (Packet<?> packet : packets)
            manager.sendPacket(packet);
    }

    private Vector3f toNMS(EulerAngle euler) {
        // Bukkit angles are radians and the head pose takes degrees. For example, an x of π/2
        // becomes 90.
        return new Vector3f((float) Math.toDegrees(euler.getX()), (float) Math.toDegrees(euler.getY()), (float) Math.toDegrees(euler.getZ()));
    }

    private boolean isSimilar(Location loc, double res) {
        // The cloud's y is compared after removing its -0.375 + offset shift, so loc is matched
        // against the stand's height.
        return Math.abs(cloud.locX() - loc.getX()) < res && Math.abs(cloud.locY() - loc.getY() - -0.375 - offset) < res && Math.abs(cloud.locZ() - loc.getZ()) < res;
    }

    private boolean isSimilarYaw(float yaw) {
        byte target = rotByte(yaw);
        byte bodyYaw = rotByte(ent.getYRot());
        byte headYaw = rotByte(ent.getHeadRotation());

        return bodyYaw == target && headYaw == target;
    }

    private byte rotByte(float yaw) {
        // The result is a wrapped, truncated byte. For example, 90 degrees gives 64, and 180 gives
        // 128, which wraps to -128.
        return (byte) (yaw * 256F / 360F);
    }
}
