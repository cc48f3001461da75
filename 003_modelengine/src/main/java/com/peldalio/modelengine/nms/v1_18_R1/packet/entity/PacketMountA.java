/*
 * Presents one model part to nearby players as a mountable stand that exists only as client-side
 * packets built from a server-side WaterArmorStand named ent. The constructor gives ent the
 * modeled entity's health values and creates a MountBuf around ent's id; that buffer's passenger
 * list and driver are shared by addPassenger, removePassenger, the deferred task in setPosition
 * and every mount packet. Each change to the stand is turned into packets and sent either to one
 * viewer or to every online player the modeled entity reports in range.
 */
package com.peldalio.modelengine.nms.v1_18_R1.packet.entity;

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
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountA extends AbstractArmorStand implements IMount {

    private final ModeledEntity modeledEntity;
    /**
     * Read each time a packet is built, so its position, metadata and attributes must be set
     * before the packet is created.
     */
    private final WaterArmorStand ent;

    /**
     * Holds the passenger list and the driver that each PacketPlayOutMount is built from; a mount
     * packet only shows passengers that are already recorded here.
     */
    private final MountBuf buf;

    public PacketMountA(Location location, PartEntity model) {
        super(model);

        modeledEntity = model.getActiveModel().getModeledEntity();
        World world = ((CraftWorld) location.getWorld()).getHandle();
        ent = new WaterArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.j(true);
        ent.t(true);
        // The modeled entity's max health goes into ent's attribute here and its current health on
        // the next line, so the attribute and metadata packets in spawn carry both; updateHealth
        // repeats only the current-health step.
        ent.a(GenericAttributes.a).a(modeledEntity.getEntity().getMaxHealth());
        ent.c((float) modeledEntity.getEntity().getHealth());

        // Keyed by the same ent.ae() value that getId returns and despawn destroys, so mount
        // packets refer to the same client entity.
        buf = new MountBuf(ent.ae());
    }

    @Override
    public void spawn(Player player) {
        // The spawn packet goes first so the metadata, attribute and mount packets that follow
        // refer to an entity the client already has; passing true sends the full metadata set.
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(ent.ae(), ent.ep().b());
        PacketPlayOutMount mount = new PacketPlayOutMount(buf);

        sendPackets(player, sel, emd, ua, mount);
    }

    @Override
    public void setPosition(Location location) {
        ent.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
        sendPackets(tp);

        // Deferred with runTask to the main server thread on a later tick, so passenger handles
        // are moved there rather than on the caller's thread.
        Bukkit.getScheduler().runTask(ModelEngineAPI.api, () -> {
            for (Entity passenger : buf.passengers)
                if (passenger != buf.driver || passenger instanceof Player) {
                    net.minecraft.world.entity.Entity entity = ((CraftEntity) passenger).getHandle();
                    entity.g(location.getX(), location.getY(), location.getZ());
                    entity.g(Vec3D.a);
                    entity.L_2 = 0;
                }
        });
    }

    @Override
    public void setRotation(EulerAngle rotation) {

    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(ent.ae());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {

    }

    @Override
    public int getId() {
        return ent.ae();
    }

    /**
     * Broadcast form: each packet goes, in order, to every online player in range, and null or
     * offline entries are skipped.
     */
    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl != null && pl.isOnline()) {
                NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
                for (Packet<?> packet : packets)
                    nm.a(packet);
            }
        }
    }

    /**
     * A null player means broadcast, so spawn(null) and despawn(null) reach everyone in range.
     */
    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            sendPackets(packets);
            return;
        }

        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for (Packet<?> packet : packets)
            nm.a(packet);
    }

    @Override
    public void addPassenger(Entity entity, boolean isDriver) {
        // The entity is recorded before any handle change, so the mount packet at the end of this
        // method already lists it.
        buf.passengers.add(entity);
        if (!(entity instanceof Player)) {
            ((CraftEntity) entity).getHandle().b(EntityPose.a);

            // A non-player marked as driver also rides the modeled entity's base entity through
            // Bukkit, which is why setPosition leaves it alone.
            if (isDriver) {
                buf.driver = entity;
                ((Entity)modeledEntity.getEntity().getBase()).addPassenger(entity);
            }
        }
        else {
            ((CraftEntity) entity).getHandle().a(ent, true);
        }

        // Sent on every change so clients always hold the full current passenger list from buf.
        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(mount);
    }

    @Override
    public void removePassenger(Entity entity, boolean isDriver) {
        if (!(entity instanceof Player)) {
            if (isDriver) {
                // The driver slot is cleared only if it holds this same entity, so removing a
                // different non-player leaves the existing driver in place.
                if (buf.driver == entity)
                    buf.driver = null;
                ((Entity)modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        }
        else {
            ((CraftEntity) entity).getHandle().p();
        }

        // Removed only after the handle changes, and before the mount packet is rebuilt, so the
        // packet no longer lists it.
        buf.passengers.remove(entity);

        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(mount);
    }

    @Override
    public void updateHealth() {
        ent.c((float) modeledEntity.getEntity().getHealth());
        // Passing false sends only the changed metadata entries, such as the health just set.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(emd);
    }

    @Override
    public List<Entity> getPassengers() {
        // Returns a copy, so callers cannot add to or remove from buf's list directly.
        return new ArrayList<>(buf.passengers);
    }
}
