/*
 * Shows a mount for a modeled entity as two packet-only entities: an area effect cloud and a
 * WaterArmorStand. The constructor links the armor stand to the cloud with ent.k(cloud). spawn
 * sends both entities and then two mount packets, one built from the cloud and one built from
 * MountBuf. Position updates teleport the cloud and only turn the armor stand. The id reported to
 * callers is the cloud's. Passenger handling, health updates and the player-targeted or in-range
 * packet sending work the same way as in the single armor stand mount, through the passenger list
 * and driver kept in MountBuf.
 */
package com.peldalio.modelengine.nms.v1_18_R2.packet.entity;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IMount;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftParticle;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountB extends AbstractArmorStand implements IMount {

    private final ModeledEntity modeledEntity;
    /**
     * Its id is the one getId returns, and setPosition sends a teleport for it.
     */
    private final EntityAreaEffectCloud cloud;
    private final WaterArmorStand ent;
    private final MountBuf buf;
    /**
     * Placement example with loc.getY() = 64: the cloud is placed at 64 - 0.375 = 63.625, while
     * the armor stand starts at 64 + offset.
     */
    public PacketMountB(Location loc, PartEntity target) {
        super(target);
        this.modeledEntity = target.getActiveModel().getModeledEntity();
        WorldServer world = ((CraftWorld) loc.getWorld()).getHandle();

        this.cloud = new EntityAreaEffectCloud(world, loc.getX(), loc.getY() + -0.375, loc.getZ());
        this.cloud.a(0.0F);
        this.cloud.b(0.0F);
        this.cloud.c(0.0F);
        this.cloud.b(10000000);
        this.cloud.j(true);
        // Bukkit's BLOCK_MARKER particle with barrier block data is converted by
        // CraftParticle.toNMS into the server's particle form before it is passed to the cloud.
        this.cloud.a(CraftParticle.toNMS(Particle.BLOCK_MARKER, Bukkit.createBlockData(Material.BARRIER)));

        this.ent = new WaterArmorStand(world, loc.getX(), loc.getY() + offset, loc.getZ());
        this.ent.e(true);
        this.ent.j(true);
        this.ent.t(true);
        this.ent.d(true);
        this.ent.k(cloud);
        // Max health and current health are copied from the modeled entity so the attributes and
        // metadata packets in spawn carry them.
        this.ent.a(GenericAttributes.a).a(modeledEntity.getEntity().getMaxHealth());
        this.ent.c((float) modeledEntity.getEntity().getHealth());
        this.buf = new MountBuf(ent.ae());
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntity pktSpawnCloud = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata pktMetadataCloud = new PacketPlayOutEntityMetadata(cloud.ae(), cloud.ai(), true);
        PacketPlayOutSpawnEntityLiving pktSpawnArmor = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata pktMetadataArmor = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), true);
        PacketPlayOutUpdateAttributes pktAtt = new PacketPlayOutUpdateAttributes(ent.ae(), ent.eq().b());
        PacketPlayOutMount pktMountCloud = new PacketPlayOutMount(cloud);
        PacketPlayOutMount pktMountArmor = new PacketPlayOutMount(buf);

        // Both entities are spawned and given metadata before either mount packet, and the armor
        // stand's attributes are sent before the mount packets. The cloud's mount packet goes
        // before the one built from buf.
        sendPackets(player, pktSpawnCloud, pktMetadataCloud, pktSpawnArmor, pktMetadataArmor, pktAtt, pktMountCloud, pktMountArmor);
    }

    @Override
    public void setPosition(Location location) {
        // Both entities are placed 0.375 below the location here. The constructor had put the
        // armor stand at loc.getY() + offset.
        cloud.a(location.getX(), location.getY() + -0.375, location.getZ(), 0.0F, 0.0F);
        ent.a(location.getX(), location.getY() + -0.375, location.getZ(), location.getYaw(), 0.0F);
        // Only the cloud gets a teleport; the armor stand gets only a look packet, with pitch 0.
        PacketPlayOutEntityTeleport pktTP = new PacketPlayOutEntityTeleport(cloud);
        // Yaw in degrees is scaled to 256 steps per turn and then cast to a byte. For example, yaw
        // 90 gives 64, and yaw 180 gives 128, which wraps to -128 in the byte.
        PacketPlayOutEntity.PacketPlayOutEntityLook pktLook = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.ae(), (byte) (ent.getBukkitYaw() * 256.0F / 360.0F), (byte) 0, false);
        sendPackets(pktTP, pktLook);

        // So that the riders don't de-sync from the mount
        Bukkit.getScheduler().runTask(ModelEngineAPI.api, () -> {
            // This runs on the main thread on a later tick and reads location at that time.
            for (org.bukkit.entity.Entity ent : buf.passengers) {
                // A non-player driver is a Bukkit passenger of the modeled entity's base, so it is
                // skipped. Player drivers are still moved.
                if (ent == buf.driver && !(ent instanceof Player))
                    continue;

                // The location's coordinates, with no 0.375 offset, are passed to each remaining
                // passenger's handle, and then Vec3D.a and zero are applied.
                CraftEntity craftEnt = (CraftEntity) ent;
                craftEnt.getHandle().g(location.getX(), location.getY(), location.getZ());
                craftEnt.getHandle().g(Vec3D.a);
                craftEnt.getHandle().L_2 = 0;
            }
        });
    }

    @Override
    public void setRotation(EulerAngle rotation) {}

    @Override
    public void despawn(Player player) {
        // One destroy packet carries both ids, so the cloud and the armor stand disappear
        // together.
        PacketPlayOutEntityDestroy pktDes = new PacketPlayOutEntityDestroy(cloud.ae(), ent.ae());
        sendPackets(player, pktDes);
    }

    @Override
    public void spawnToWorld(World world) {}

    @Override
    public int getId() {
        // The cloud's id, not the armor stand's, even though health metadata and attributes are
        // sent for the armor stand.
        return cloud.ae();
    }

    @SuppressWarnings("rawtypes")
    private void sendPackets(Packet... pkt) {
        // Broadcast path: null and offline players are skipped, and each player gets the packets
        // in argument order.
        for (Player player : this.modeledEntity.getPlayerInRange()) {
            if (player == null || !player.isOnline())
                continue;
            NetworkManager conn = ((CraftPlayer)player).getHandle().b.a();
            for (Packet packet : pkt)
                conn.a(packet);
        }
    }

    @SuppressWarnings("rawtypes")
    private void sendPackets(Player player, Packet... pkt) {
        // A null player turns the send into a broadcast to every player in range.
        if (player == null) {
            sendPackets(pkt);
            return;
        }

        // The single-player path does not check isOnline.
        NetworkManager conn = ((CraftPlayer)player).getHandle().b.a();
        for (Packet packet : pkt)
            conn.a(packet);
    }

    @Override
    public void addPassenger(org.bukkit.entity.Entity ent, boolean driver) {
        // The entity is recorded before the branch, so it appears in the mount packet whatever its
        // type.
        buf.passengers.add(ent);
        if (!(ent instanceof Player)) {
            ((CraftEntity) ent).getHandle().b(EntityPose.a);
            if (driver) {
                // Only a non-player can become buf.driver. A later non-player driver replaces the
                // earlier one.
                buf.driver = ent;
                ((org.bukkit.entity.Entity) this.modeledEntity.getEntity().getBase()).addPassenger(ent);
            }
        } else
            ((CraftEntity) ent).getHandle().a(this.ent, true);
        // Rebuilt from buf and broadcast to all players in range.
        PacketPlayOutMount pktMount = new PacketPlayOutMount(buf);
        sendPackets(pktMount);
    }

    @Override
    public void removePassenger(org.bukkit.entity.Entity ent, boolean driver) {
        if (!(ent instanceof Player)) {
            // Without the driver flag, a non-player is only dropped from buf.passengers. With it,
            // the entity is removed from the base entity's passengers even if it is no longer
            // buf.driver.
            if (driver) {
                if (buf.driver == ent)
                    buf.driver = null;
                ((org.bukkit.entity.Entity) this.modeledEntity.getEntity().getBase()).removePassenger(ent);
            }
        } else
            ((CraftEntity) ent).getHandle().p();
        // Removed before the packet is built, so the resent packet no longer lists it.
        buf.passengers.remove(ent);
        PacketPlayOutMount pktMount = new PacketPlayOutMount(buf);
        sendPackets(pktMount);
    }

    @Override
    public void updateHealth() {
        // Only health is refreshed, on the armor stand and not the cloud.
        this.ent.c((float) modeledEntity.getEntity().getHealth());
        PacketPlayOutEntityMetadata pkt = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(pkt);
    }

    @Override
    public List<org.bukkit.entity.Entity> getPassengers() {
        // Returns a copy, so changes to the returned list do not reach buf.passengers.
        return new ArrayList<>(buf.passengers);
    }
}
