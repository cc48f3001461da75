/*
 * Shows a model's mount point as an invisible marker armor stand that exists only in packets sent
 * to clients. The constructor builds the stand and a MountBuf keyed to its id, spawn sends the
 * stand's spawn, metadata, attribute and mount packets, and later calls resend position, health or
 * passenger changes. Passengers are tracked in buf, and a non-player driver is also attached to
 * the modeled entity's base entity. Packets go to one given player or, when that player is null,
 * to every online player from getPlayerInRange.
 */
package com.peldalio.modelengine.nms.v1_17_R1.packet.entity;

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
    /**
     * Never added to a world here, since spawnToWorld is empty; it only supplies the id,
     * data-watcher values and attributes that the packets carry.
     */
    private final WaterArmorStand ent;
    private final MountBuf buf;

    public PacketMountA(Location location, PartEntity model) {
        super(model);

        modeledEntity = model.getActiveModel().getModeledEntity();
        World world = ((CraftWorld) location.getWorld()).getHandle();
        ent = new WaterArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.setInvisible(true);
        ent.setMarker(true);
        // The attribute gets the modeled entity's max health before setHealth copies its current
        // health, so the stand starts out showing the modeled entity's health.
        ent.getAttributeInstance(GenericAttributes.a).setValue(modeledEntity.getEntity().getMaxHealth());
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        // buf is built from the stand's id, so every mount packet made from it is about this
        // stand.
        buf = new MountBuf(ent.getId());
    }

    @Override
    public void spawn(Player player) {
        // Spawn goes first because the metadata, attribute and mount packets that follow all refer
        // to the stand's id.
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(player, sel, emd, ua, mount);
    }

    @Override
    public void setPosition(Location location) {
        // Only the stand is teleported on clients; passengers are then moved on the server side
        // one by one.
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tp);
        for (Entity passenger : buf.passengers) {
            // A non-player driver rides the modeled entity's base entity (see addPassenger), so it
            // is skipped here and not pulled to the stand.
            if (passenger == buf.driver && !(passenger instanceof Player))
                continue;
            // Each remaining passenger's handle gets g with the new coordinates, setMot with
            // Vec3D.a and K set to 0.
            net.minecraft.world.entity.Entity entity = ((CraftEntity) passenger).getHandle();
            entity.g(location.getX(), location.getY(), location.getZ());
            entity.setMot(Vec3D.a);
            entity.K = 0;
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {}

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {}

    @Override
    public int getId() {
        return ent.getId();
    }

    /**
     * Broadcast form: null or offline entries from getPlayerInRange are skipped, and each
     * remaining player gets every packet in the given order.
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
     * A null player means no single target, so the packets fall through to the broadcast form.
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
        // Non-player passengers get their pose set, and a driver is both recorded in buf and added
        // as a passenger of the base entity; a player's handle instead gets a(ent, true).
        if (!(entity instanceof Player)) {
            ((CraftEntity) entity).getHandle().setPose(EntityPose.a);
            if (isDriver) {
                buf.driver = entity;
                ((Entity) modeledEntity.getEntity().getBase()).addPassenger(entity);
            }
        } else
            ((CraftEntity) entity).getHandle().a(ent, true);
        // The mount packet is rebuilt from buf after the list changes and sent to everyone in
        // range.
        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(mount);
    }

    @Override
    public void removePassenger(Entity entity, boolean isDriver) {
        if (!(entity instanceof Player)) {
            if (isDriver) {
                // The driver field is cleared only when it holds this entity, but the base entity
                // is asked to drop the entity whenever isDriver is true.
                if (buf.driver == entity)
                    buf.driver = null;
                ((Entity) modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        } else
            ((CraftEntity) entity).getHandle().stopRiding();
        // The entity leaves buf before the new mount packet is built, so that packet no longer
        // lists it.
        buf.passengers.remove(entity);
        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(mount);
    }

    @Override
    public void updateHealth() {
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        // Spawn passes true for the full set of data-watcher values; this update passes false.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(emd);
    }

    @Override
    public List<Entity> getPassengers() {
        // Returns a copy, so callers cannot change buf's passenger list.
        return new ArrayList<>(buf.passengers);
    }
}
