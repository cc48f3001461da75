/*
 * Keeps an invisible marker armor stand that exists only as packets and serves as a seat that
 * other entities ride. The constructor builds the stand on the world handle but never adds it to
 * the world. spawn, setPosition, despawn, updateHealth and the passenger methods each send packets
 * either to one player or, when given none, to every online player in range of the modeled entity.
 * Riders and the driver are kept in the shared MountBuf, and every rider change is followed by a
 * fresh mount packet built from it. The stand copies the modeled entity's max health and current
 * health.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity;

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
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountA extends AbstractArmorStand implements IMount {

    private final ModeledEntity modeledEntity;
    private final WaterArmorStand ent;
    /**
     * Holds the rider list and the current driver, is created with the stand's id, and is what
     * every mount packet here is built from, so it must be updated before such a packet is made.
     */
    private final MountBuf buf;

    public PacketMountA(Location location, PartEntity model) {
        super(model);
        this.modeledEntity = model.getActiveModel().getModeledEntity();
        World world = ((CraftWorld) location.getWorld()).getHandle();
        this.ent = new WaterArmorStand(world, location.getX(), location.getY(), location.getZ());
        this.ent.setInvisible(true);
        this.ent.setMarker(true);
        // The attribute gets the modeled entity's max health before setHealth runs, because a
        // living entity clamps health to its max; a health of 50 set against a max of 20 would be
        // stored as 20.
        this.ent.getAttributeInstance(GenericAttributes.a).setValue(modeledEntity.getEntity().getMaxHealth());
        this.ent.setHealth((float) modeledEntity.getEntity().getHealth());
        this.buf = new MountBuf(ent.getId());
    }

    @Override
    public void spawn(Player player) {
        final PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        // true sends the whole data set, so the client learns the invisible and marker flags on
        // first spawn.
        final PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        final PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        // Sent last so the client already knows the stand when the riders are attached to it.
        final PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(player, sel, emd, ua, mount);
    }

    @Override
    public void setPosition(Location location) {
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        final PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tp);
        // Keep passengers at the mount position; a non-player driver is carried by the base entity
        for (Entity passenger : buf.passengers) {
            if (passenger == buf.driver && !(passenger instanceof Player))
                continue;
            net.minecraft.world.entity.Entity entity = ((CraftEntity) passenger).getHandle();
            // Each handled rider is moved to the new coordinates, has its motion cleared and its K
            // field zeroed on every call, so it is held at the mount rather than moving on its
            // own.
            entity.g(location.getX(), location.getY(), location.getZ());
            entity.setMot(Vec3D.a);
            entity.K = 0;
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {

    }

    @Override
    public void despawn(Player player) {
        final PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {ent.getId()});
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {

    }

    @Override
    public int getId() {
        return ent.getId();
    }

    /**
     * Broadcast form sends every packet, in order, to each player from getPlayerInRange; null
     * entries and offline players are skipped, and an empty range sends nothing.
     */
    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl == null || !pl.isOnline())
                continue;
            NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
            for (Packet<?> packet : packets)
                nm.sendPacket(packet);
        }
    }

    /**
     * A null player falls back to the broadcast, so spawn(null) and despawn(null) reach all nearby
     * players.
     */
    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for (Packet<?> packet : packets)
            nm.sendPacket(packet);
    }

    @Override
    public void addPassenger(Entity entity, boolean isDriver) {
        buf.passengers.add(entity);
        // Non-player riders get EntityPose.a, and a non-player driver also becomes a real
        // passenger of the base entity, which is why setPosition skips it; player riders are
        // instead attached server-side to the stand's handle through a(ent, true).
        if (!(entity instanceof Player)) {
            ((CraftEntity) entity).getHandle().setPose(EntityPose.a);
            if (isDriver) {
                buf.driver = entity;
                ((Entity) modeledEntity.getEntity().getBase()).addPassenger(entity);
            }

        } else {
            ((CraftEntity) entity).getHandle().a(ent, true);
        }
        // Built only after buf has changed, so the packet carries the updated rider list.
        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(mount);
    }

    @Override
    public void removePassenger(Entity entity, boolean isDriver) {
        // The driver slot is cleared only if this entity holds it; a non-driver non-player rider
        // is simply dropped from buf with no server-side dismount.
        if (!(entity instanceof Player)) {
            if (isDriver) {
                if (buf.driver == entity)
                    buf.driver = null;
                ((Entity) modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        } else {
            ((CraftEntity) entity).getHandle().stopRiding();
        }
        // Removed after the dismount calls, so the packet below is built from the shortened list.
        buf.passengers.remove(entity);
        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(mount);
    }

    @Override
    public void updateHealth() {
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        // false sends only changed values, here the new health.
        final PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(emd);
    }

    @Override
    public List<Entity> getPassengers() {
        // Returns a copy, so callers can iterate or change it without touching buf.
        return new ArrayList<>(buf.passengers);
    }
}
