/*
 * Shows a mount for a modeled entity as an armor stand that exists only through packets. The
 * WaterArmorStand is built in the constructor, then spawned, moved, updated and destroyed by
 * sending packets either to one player or to every online player in range of the modeled entity.
 * MountBuf holds the passenger list and the driver. addPassenger and removePassenger change it and
 * then resend a mount packet built from it. A non-player driver is also made a Bukkit passenger of
 * the modeled entity's base entity, which is why setPosition skips it when it moves the other
 * riders on a later tick.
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
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountA extends AbstractArmorStand implements IMount {

    /**
     * Supplies the health values copied onto the armor stand and the set of players that
     * broadcasts go to.
     */
    private final ModeledEntity modeledEntity;
    private final WaterArmorStand ent;
    /**
     * Passenger list and driver; a new mount packet is built from this after each passenger
     * change.
     */
    private final MountBuf buf;

    /**
     * Max health and current health are copied from the modeled entity's entity here, so the
     * attributes and metadata packets built in spawn carry them. The id from ent.ae() is the one
     * that every packet in this class and getId refer to.
     */
    public PacketMountA(Location loc, PartEntity target) {
        super(target);
        this.modeledEntity = target.getActiveModel().getModeledEntity();
        WorldServer world = ((CraftWorld) loc.getWorld()).getHandle();

        this.ent = new WaterArmorStand(world, loc.getX(), loc.getY(), loc.getZ());
        this.ent.j(true);
        this.ent.t(true);
        this.ent.a(GenericAttributes.a).a(modeledEntity.getEntity().getMaxHealth());
        this.ent.c((float) modeledEntity.getEntity().getHealth());
        this.buf = new MountBuf(ent.ae());
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving pktSpawn = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata pktMetadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), true);
        PacketPlayOutUpdateAttributes pktAtt = new PacketPlayOutUpdateAttributes(ent.ae(), ent.eq().b());
        PacketPlayOutMount pktMount = new PacketPlayOutMount(buf);

        // Sent in this order: spawn first, then metadata and attributes for that id, and the mount
        // packet last.
        sendPackets(player, pktSpawn, pktMetadata, pktAtt, pktMount);
    }

    @Override
    public void setPosition(Location location) {
        // The local entity is moved first because the teleport packet is built from the entity's
        // own stored position.
        ent.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        PacketPlayOutEntityTeleport pktTP = new PacketPlayOutEntityTeleport(ent);
        sendPackets(pktTP);

        // So that the riders don't de-sync from the mount
        Bukkit.getScheduler().runTask(ModelEngineAPI.api, () -> {
            // location is read when the task runs on the main thread, on a later tick, so callers must
            // not change the Location after passing it.
            for (org.bukkit.entity.Entity ent : buf.passengers) {
                // A non-player driver was added as a Bukkit passenger of the modeled entity's base
                // in addPassenger, so it is left alone here. Player drivers are still moved.
                if (ent == buf.driver && !(ent instanceof Player))
                    continue;

                // The new coordinates are passed to each remaining passenger's handle, and then
                // Vec3D.a and zero are applied, one after the other.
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
        PacketPlayOutEntityDestroy pktDes = new PacketPlayOutEntityDestroy(ent.ae());
        sendPackets(player, pktDes);
    }

    @Override
    public void spawnToWorld(World world) {}

    @Override
    public int getId() {
        // This is the armor stand's id, the same one used in the spawn and destroy packets.
        return ent.ae();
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
        // A null player turns a per-player send into a broadcast to everyone in range.
        if (player == null) {
            sendPackets(pkt);
            return;
        }

        // The single-player path does not check isOnline, unlike the broadcast.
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
                // Only non-players become driver. A later non-player driver replaces the earlier
                // one in buf.driver.
                buf.driver = ent;
                ((Entity) modeledEntity.getEntity().getBase()).addPassenger(ent);
            }
        } else
            ((CraftEntity) ent).getHandle().a(this.ent, true);
        // Broadcast to everyone in range, not just the new passenger, so all viewers see the
        // updated passenger list.
        PacketPlayOutMount pktMount = new PacketPlayOutMount(buf);
        sendPackets(pktMount);
    }

    @Override
    public void removePassenger(org.bukkit.entity.Entity ent, boolean driver) {
        // A non-player added with driver false only leaves buf.passengers here. With driver true
        // it is also removed from the base entity's passengers, even if it is no longer
        // buf.driver.
        if (!(ent instanceof Player)) {
            if (driver) {
                // buf.driver is cleared only if it is this entity, so removing some other entity
                // as driver keeps the current one.
                if (buf.driver == ent)
                    buf.driver = null;
                ((Entity) this.modeledEntity.getEntity().getBase()).removePassenger(ent);
            }
        } else
            ((CraftEntity) ent).getHandle().p();
        // Removed after the handle work and before the packet is built, so the resent packet no
        // longer lists it.
        buf.passengers.remove(ent);
        PacketPlayOutMount pktMount = new PacketPlayOutMount(buf);
        sendPackets(pktMount);
    }

    @Override
    public void updateHealth() {
        // Only health is refreshed; the max-health attribute set in the constructor is not resent.
        this.ent.c((float) modeledEntity.getEntity().getHealth());
        PacketPlayOutEntityMetadata pkt = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(pkt);
    }

    @Override
    public List<org.bukkit.entity.Entity> getPassengers() {
        // Returns a copy, so callers that change the returned list do not alter buf.passengers.
        return new ArrayList<>(buf.passengers);
    }
}
