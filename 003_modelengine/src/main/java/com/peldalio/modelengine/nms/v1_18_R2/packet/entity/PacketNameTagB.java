/*
 * Displays a name tag to players through packets, using an armor stand mounted on an area-effect
 * cloud. spawn sends both entities and the mount. Later setters change the armor stand or cloud
 * object held here, then broadcast a teleport or metadata packet built from it. Broadcasts reach
 * the players in range of the modeled entity taken from the tracker; methods given a player send
 * to that player alone, and a null player means everyone in range. Moves teleport only the cloud,
 * so the tag follows it through the mount sent at spawn.
 */
package com.peldalio.modelengine.nms.v1_18_R2.packet.entity;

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
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.decoration.EntityArmorStand;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftParticle;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagB extends AbstractArmorStand implements INameTag {

    private final ModeledEntity modeledEntity;

    /**
     * The cloud sits 0.375 below the tag's location and carries the armor stand; despawn destroys
     * its id together with the stand's.
     */
    private final EntityAreaEffectCloud cloud;
    private final EntityArmorStand ent;
    public PacketNameTagB(Location loc, PartEntity tracker) {
        super(tracker);
        WorldServer server = ((CraftWorld)loc.getWorld()).getHandle();

        // setPosition repeats the -0.375 shift so the cloud keeps the same height relative to the
        // requested location, e.g. a location at Y 64 puts the cloud at 63.625.
        this.cloud = new EntityAreaEffectCloud(server, loc.getX(), loc.getY() + -0.375, loc.getZ());
        this.cloud.a(0.0F);
        this.cloud.b(0.0F);
        this.cloud.c(0.0F);
        this.cloud.b(10000000);
        this.cloud.j(true);
        this.cloud.a(CraftParticle.toNMS(Particle.BLOCK_MARKER, Bukkit.createBlockData(Material.BARRIER)));

        this.ent = new EntityArmorStand(server, loc.getX(), loc.getY(), loc.getZ());
        this.ent.j(true);
        this.ent.t(true);
        this.ent.k(this.cloud);

        // Resolved once here; its players in range receive every broadcast from this tag.
        this.modeledEntity = tracker.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving livPacket = new PacketPlayOutSpawnEntityLiving(this.ent);
        PacketPlayOutEntityMetadata metaPacket = new PacketPlayOutEntityMetadata(this.ent.ae(), this.ent.ai(), true);
        PacketPlayOutSpawnEntity entityPacket = new PacketPlayOutSpawnEntity(this.cloud);
        PacketPlayOutEntityMetadata cloudMetaPacket = new PacketPlayOutEntityMetadata(this.cloud.ae(), this.cloud.ai(), true);
        PacketPlayOutMount mountPacket = new PacketPlayOutMount(this.cloud);

        // Both entities and their metadata go out before the mount packet, which refers to the
        // cloud and its passenger and so needs both spawned on the client first.
        sendPackets(player, livPacket, metaPacket, entityPacket, cloudMetaPacket, mountPacket);
    }

    @Override
    public void setPosition(Location location) {
        // Only the cloud moves here; clients place the armor stand by its riding the cloud.
        this.cloud.a(location.getX(), location.getY() + -0.375, location.getZ(), 0.0F, 0.0F);
        PacketPlayOutEntityTeleport p = new PacketPlayOutEntityTeleport(this.cloud);

        sendPackets(p);
    }

    @Override
    public void setRotation(EulerAngle euler) {
        // toNMS turns the radian angles into degrees before they are stored on the stand, and the
        // stand's metadata is then broadcast.
        this.ent.a(toNMS(euler));
        PacketPlayOutEntityMetadata metaPacket = new PacketPlayOutEntityMetadata(this.ent.ae(), this.ent.ai(), false);

        sendPackets(metaPacket);
    }

    @Override
    public void despawn(Player player) {
        // One destroy packet removes both the cloud and the armor stand for the given player, or
        // for everyone in range when player is null.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(this.cloud.ae(), this.ent.ae());
        sendPackets(player, packet);
    }

    @Override
    public void spawnToWorld(World world) {
        ((net.minecraft.world.level.World)((CraftWorld)world).getHandle()).b(ent);
    }

    @Override
    public int getId() {
        return ent.ae();
    }

    // ----------------------------------------------
    // Send Packets to players
    // ----------------------------------------------
    private void sendPackets(Packet<?>... packets) {
        for(Player player : this.modeledEntity.getPlayerInRange()) {
            // Null or offline entries are skipped before their connection is looked up.
            if (player == null || !player.isOnline()) continue;
            net.minecraft.network.NetworkManager con = ((CraftPlayer) player).getHandle().b.a();

            for(Packet<?> pa : packets) {
                con.a(pa);
            }
        }
    }
    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player turns the call into a broadcast, so spawn and despawn with null reach
        // everyone in range.
        if(player == null) {
            sendPackets(packets);
            return;
        }
        net.minecraft.network.NetworkManager con = ((CraftPlayer) player).getHandle().b.a();

        for(Packet<?> pa : packets) {
            con.a(pa);
        }
    }

    // ----------------------------------------------
    // Conversion utils
    // ----------------------------------------------
    private Vector3f toNMS(EulerAngle angle) {
        // Converts each radian component to degrees, e.g. an X of π/2 becomes 90.0.
        return new Vector3f((float)Math.toDegrees(angle.getX()), (float)Math.toDegrees(angle.getY()), (float)Math.toDegrees(angle.getZ()));
    }

    @Override
    public void setCustomName(String name) {
        // The name is set through the Bukkit wrapper of the stand, then the stand's metadata is
        // rebroadcast so clients see the change.
        this.ent.getBukkitEntity().setCustomName(name);

        PacketPlayOutEntityMetadata metaPacket = new PacketPlayOutEntityMetadata(this.ent.ae(), this.ent.ai(), false);
        sendPackets(metaPacket);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        this.ent.getBukkitEntity().setCustomNameVisible(visible);

        PacketPlayOutEntityMetadata metaPacket = new PacketPlayOutEntityMetadata(this.ent.ae(), this.ent.ai(), false);
        sendPackets(metaPacket);
    }
}
