/*
 * Builds a name tag from two server-side entities, an area effect cloud placed 0.375 below the
 * given location and an armor stand linked to it with ent.k(cloud), and shows them to clients only
 * through packets written straight to each player's network connection. spawn sends both entities,
 * their data and a mount packet. Moves teleport only the cloud. Rotation and name changes alter
 * the armor stand and resend its metadata. When no player is given, every update goes to the
 * players in range of the owning modeled entity.
 */
package com.peldalio.modelengine.nms.v1_18_R1.packet.entity;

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

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_18_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagB extends AbstractArmorStand implements INameTag {

    /**
     * Supplies the in-range player list that every broadcast without a target player uses.
     */
    private final ModeledEntity modeledEntity;

    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;

    public PacketNameTagB(Location location, PartEntity model) {
        super(model);
        World world = ((CraftWorld) location.getWorld()).getHandle();

        // The cloud sits 0.375 below the tag location, so a location at y = 64 puts it at y =
        // 63.625; setPosition must keep the same offset.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() -0.375, location.getZ());
        cloud.a(0.0F);
        cloud.b(0.0F);
        cloud.c(0.0F);
        cloud.b(10000000);
        cloud.j(true);
        cloud.a(CraftParticle.toNMS(Particle.BLOCK_MARKER, Bukkit.createBlockData(Material.BARRIER)));

        // Created at the full location, but its position is never sent on its own after spawn,
        // since setPosition only teleports the cloud.
        ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.j(true);
        ent.t(true);
        ent.k(cloud);

        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    /**
     * The armor stand is spawned before the cloud, and the mount packet built from the cloud goes
     * last, so both entity ids already exist on the client when it arrives. A true flag in the
     * metadata packets sends the full data set on spawn.
     */
    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), true);
        PacketPlayOutSpawnEntity se = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cemd = new PacketPlayOutEntityMetadata(cloud.ae(), cloud.ai(), true);
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);

        sendPackets(player, sel, emd, se, cemd, mount);
    }

    /**
     * Only the cloud is moved and teleported, and the 0.375 downward offset from the constructor
     * is applied again.
     */
    @Override
    public void setPosition(Location location) {
        cloud.a(location.getX(), location.getY() -0.375, location.getZ(), 0.0F, 0.0F);
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(cloud);
        sendPackets(tp);
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        ent.a(toNMS(rotation));
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(metadata);
    }

    /**
     * One destroy packet removes both entity ids, for a single player or, with null, for every
     * in-range player.
     */
    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.ae(), ent.ae());
        sendPackets(player, destroy);
    }

    /**
     * Passes only the armor stand to the world's b method; the cloud stays packet-only.
     */
    @Override
    public void spawnToWorld(org.bukkit.World world) {
        net.minecraft.world.level.World w = ((CraftWorld) world).getHandle();
        w.b(ent);
    }

    @Override
    public int getId() {
        return ent.ae();
    }

    /**
     * Skips null or offline entries from the in-range list before writing each packet, in order,
     * to the player's connection.
     */
    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl != null && pl.isOnline()) {
                NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
                for (Packet<?> packet : packets) {
                    nm.a(packet);
                }
            }
        }
    }

    /**
     * A null player means broadcast, so spawn and despawn can serve both one viewer and all
     * viewers.
     */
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

    /**
     * Converts each Euler component from radians to degrees, so an x of π/2 becomes 90.0F.
     */
    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    /**
     * The name is set through the Bukkit wrapper of the same armor stand, so the metadata packet
     * built afterwards carries the new value.
     */
    @Override
    public void setCustomName(String name) {
        ent.getBukkitEntity().setCustomName(name);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(metadata);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        ent.getBukkitEntity().setCustomNameVisible(visible);
        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(metadata);
    }
}
