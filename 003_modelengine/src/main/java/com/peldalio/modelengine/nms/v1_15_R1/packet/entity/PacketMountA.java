/*
 * Represents one mount point of a model as an invisible marker armor stand that exists only
 * through packets, so players in range see entities riding it. The constructor builds the stand
 * from a location and copies the modeled entity's health; spawn, setPosition, despawn and
 * updateHealth then push matching packets. The `buf` object is the state all passenger methods
 * share: it holds the passenger list and the non-player driver, and each mount packet is filled
 * from it. So spawn must come first, and every passenger change resends the whole passenger set.
 */
package com.peldalio.modelengine.nms.v1_15_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IMount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_15_R1.GenericAttributes;
import net.minecraft.server.v1_15_R1.NetworkManager;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_15_R1.PacketPlayOutMount;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_15_R1.PacketPlayOutUpdateAttributes;
import net.minecraft.server.v1_15_R1.Vec3D;
import net.minecraft.server.v1_15_R1.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountA extends AbstractArmorStand implements IMount {

    private final ModeledEntity modeledEntity;
    /**
     * Packet-only stand: it is built in a world but never added to it here, so its id, position
     * and data watcher are the source for every packet.
     */
    private final WaterArmorStand ent;
    /**
     * Shared passenger state, created with the stand's id; every PacketPlayOutMount in this class
     * is filled from it.
     */
    private final MountBuf buf;

    public PacketMountA(Location location, PartEntity model) {
        super(model);

        modeledEntity = model.getActiveModel().getModeledEntity();

        World world = ((CraftWorld) location.getWorld()).getHandle();
        ent = new WaterArmorStand(world, location.getX(), location.getY(), location.getZ());
        ent.yaw = location.getYaw();
        ent.setInvisible(true);
        ent.setMarker(true);
        // Max health is set before health because setHealth clamps to the current maximum. With a
        // maximum of 40 and health of 30, the default maximum of 20 would have cut the health to
        // 20.
        ent.getAttributeInstance(GenericAttributes.MAX_HEALTH).setValue(modeledEntity.getEntity().getMaxHealth());
        ent.setHealth((float) modeledEntity.getEntity().getHealth());

        buf = new MountBuf(ent.getId());

    }

    @Override
    public void spawn(Player player) {
        // Spawn, full metadata (the flag true sends all values), attributes carrying max health,
        // then the mount. The mount goes last so the stand exists on the client before passengers
        // are attached to its id.
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().a());
        PacketPlayOutMount mount = new PacketPlayOutMount();
        try {
            // Fills the mount packet from `buf`; an IOException is only printed, and the packet is
            // still sent.
            mount.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }

        sendPackets(player, sel, emd, ua, mount);
    }

    @Override
    public void setPosition(Location location) {
        ent.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
        // Only the stand is teleported by packet; passengers are then moved server-side.
        sendPackets(tp);
        buf.passengers.forEach(e -> {
            // A non-player driver is skipped because addPassenger put it on the modeled entity's
            // base, which carries it. Players are always moved, and so is any non-driver entity;
            // its motion is replaced and its fall distance cleared so it does not drift or take
            // fall damage.
            if (e != buf.driver || e instanceof Player) {
                net.minecraft.server.v1_15_R1.Entity entity = ((CraftEntity) e).getHandle();
                entity.setPosition(location.getX(), location.getY(), location.getZ());
                entity.setMot(Vec3D.a);
                entity.fallDistance = 0f;
            }
        });
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // Not implemented
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(ent.getId());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        // Not implemented
    }

    @Override
    public int getId() {
        return ent.getId();
    }

    private void sendPackets(Packet<?>... packets) {
        // Broadcasts to every player the modeled entity reports in range, skipping null or offline
        // entries.
        for(Player pl : modeledEntity.getPlayerInRange()) {
            if(pl == null || !pl.isOnline()) {
                continue;
            }

            NetworkManager nm = ((CraftPlayer) pl).getHandle().playerConnection.networkManager;
            for(Packet<?> packet : packets) {
                nm.sendPacket(packet);
            }
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player means broadcast to everyone in range; otherwise only that player gets the
        // packets, with no online check.
        if(player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().playerConnection.networkManager;
        for(Packet<?> packet : packets) {
            nm.sendPacket(packet);
        }
    }

    @Override
    public void addPassenger(org.bukkit.entity.Entity entity, boolean isDriver) {
        // The entity is listed before the mount packet is built, so the resent passenger set
        // includes it.
        buf.passengers.add(entity);
        // Non-players flagged as driver ride the modeled entity's base entity; other non-players
        // are only listed and follow through setPosition. Players instead go through a(ent, true)
        // on their handle with this stand.
        if(!(entity instanceof Player)) {
            if(isDriver) {
                buf.driver = entity;
                ((org.bukkit.entity.Entity) modeledEntity.getEntity().getBase()).addPassenger(entity);
            }
        } else
            ((CraftEntity) entity).getHandle().a(ent, true);
        PacketPlayOutMount mount = new PacketPlayOutMount();
        try {
            mount.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendPackets(mount);
    }

    @Override
    public void removePassenger(org.bukkit.entity.Entity entity, boolean isDriver) {
        if(!(entity instanceof Player)) {
            if(isDriver) {
                // Driver is cleared only if it is this entity, so removing a stale driver leaves
                // the current one.
                if(buf.driver == entity)
                    buf.driver = null;
                ((org.bukkit.entity.Entity) modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        } else
            ((CraftEntity) entity).getHandle().stopRiding();
        // Removal from the list happens for every kind of entity, after any detaching, so the
        // mount packet below no longer includes it.
        buf.passengers.remove(entity);
        PacketPlayOutMount mount = new PacketPlayOutMount();
        try {
            mount.a(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendPackets(mount);
    }

    @Override
    public void updateHealth() {
        // Only changed watcher values are sent (flag false), which here is the new health.
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(emd);
    }

    @Override
    public List<org.bukkit.entity.Entity> getPassengers() {
        // Returns a copy, so callers cannot change `buf.passengers`.
        return new ArrayList<>(buf.passengers);
    }
}
