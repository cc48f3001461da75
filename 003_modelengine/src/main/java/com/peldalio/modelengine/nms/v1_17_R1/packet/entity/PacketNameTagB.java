/*
 * Shows a floating name tag to players using two client-side entities: an invisible marker armor
 * stand that rides an invisible, zero-radius area effect cloud. The constructor builds both
 * entities, and spawn, despawn and the setters send the matching spawn, mount, teleport, metadata
 * or destroy packets. Position changes move only the cloud. Packets go either to one player or to
 * every online player in range of the owning modeled entity.
 */
package com.peldalio.modelengine.nms.v1_17_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.INameTag;

import net.minecraft.core.Vector3f;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.level.World;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_17_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagB extends AbstractArmorStand implements INameTag {

    private final ModeledEntity modeledEntity;
    /**
     * Carrier entity whose position clients track; the armor stand follows it as a passenger.
     */
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;
    public PacketNameTagB(Location location, PartEntity model) {
        super(model);

        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The cloud sits 0.375 below the requested point; a location at y=64.0 puts it at 63.625,
        // and setPosition applies the same offset.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375, location.getZ());
        cloud.setRadius(0);
        cloud.setRadiusOnUse(0);
        cloud.setRadiusPerTick(0);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.setInvisible(true);
        ent.setMarker(true);
        // Because the stand rides the cloud, only the cloud needs teleporting, and spawn must send
        // a mount packet.
        ent.startRiding(cloud);
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        // Passing true sends every tracked field, so a new viewer receives invisibility, marker
        // and name state at once.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);

        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        // Sent after both spawn packets so the client already knows both ids when it links the
        // stand as the cloud's passenger.
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);

        sendPackets(player, sel, emd, se, cemd, mount);
    }

    @Override
    public void setPosition(Location l) {
        cloud.setLocation(l.getX(), l.getY() + -0.375, l.getZ(), 0, 0);
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(cloud);
        // The armor stand rides the cloud, so only the cloud is teleported

        sendPackets(tp);
    }

    @Override
    public void setRotation(EulerAngle eulerAngle) {
        ent.setHeadPose(toNMS(eulerAngle));
        // Passing false sends only fields changed since the last sync, here the head pose.
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);

        sendPackets(metadata);
    }

    @Override
    public void despawn(Player player) {
        // Both ids are destroyed; a null player sends these to everyone in range through
        // sendPackets.
        PacketPlayOutEntityDestroy destroyA = new PacketPlayOutEntityDestroy(cloud.getId());
        PacketPlayOutEntityDestroy destroyB = new PacketPlayOutEntityDestroy(ent.getId());

        sendPackets(player, destroyA, destroyB);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();

        // Only the armor stand is added to the server world; the cloud exists on clients through
        // packets alone.
        w.addEntity(ent);
    }

    @Override
    public int getId() {
        return ent.getId();
    }

    /**
     * Broadcasts to each online player in the modeled entity's range, skipping null or offline
     * entries.
     */
    private void sendPackets(Packet<?>... packets) {

        modeledEntity.getPlayerInRange().forEach(pl -> {
            if (pl != null && pl.isOnline()) {
                // network manager of the player's connection
                NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
                for (Packet<?> packet : packets) {
                    nm.sendPacket(packet);
                }
            }
        });
    }

    /**
     * A null player falls back to the range broadcast instead of failing.
     */
    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            sendPackets(packets);
            return;
        }
        // network manager of the player's connection
        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for (Packet<?> packet : packets) {
            nm.sendPacket(packet);
        }
    }

    /**
     * EulerAngle holds radians, while the armor stand pose takes degrees; for example, π/2 becomes
     * 90.0.
     */
    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // The name is set through the Bukkit wrapper, then only the changed metadata is pushed to
        // viewers.
        ent.getBukkitEntity().setCustomName(name);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        ent.getBukkitEntity().setCustomNameVisible(visible);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }
}
