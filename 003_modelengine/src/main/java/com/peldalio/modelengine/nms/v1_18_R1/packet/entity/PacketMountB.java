/*
 * Presents one model part as a mount made of two packet-only entities: an EntityAreaEffectCloud
 * placed 0.375 blocks below the given location and a WaterArmorStand named ent that is linked to
 * the cloud. Spawning sends both entities, the cloud's mount packet and a mount packet built from
 * MountBuf, which is keyed by ent's id and holds the passenger list and driver. Position updates
 * teleport the cloud but only send a look packet for ent, then move real passenger handles on the
 * main thread. Packets go to one viewer or to every online player the modeled entity reports in
 * range.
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
import net.minecraft.network.protocol.game.PacketPlayOutEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_18_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountB extends AbstractArmorStand implements IMount {

    private final ModeledEntity modeledEntity;
    /**
     * Its position sets where the mount shows on clients; setPosition teleports this entity, not
     * ent.
     */
    private final EntityAreaEffectCloud cloud;
    private final WaterArmorStand ent;

    private final MountBuf buf;

    public PacketMountB(Location location, PartEntity model) {
        super(model);

        modeledEntity = model.getActiveModel().getModeledEntity();
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // Placed 0.375 below the given Y, the same offset that setPosition applies on every later
        // move.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375, location.getZ());
        cloud.a(0.0F);
        cloud.b(0.0F);
        cloud.c(0.0F);
        cloud.b(10000000);
        cloud.j(true);
        cloud.a(CraftParticle.toNMS(Particle.BLOCK_MARKER, Bukkit.createBlockData(Material.BARRIER)));

        // Starts at Y plus the inherited offset, while setPosition later places it at Y minus
        // 0.375; until the first setPosition call it sits at the starting height.
        ent = new WaterArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.e(true);
        ent.j(true);
        ent.t(true);
        ent.d(true);
        // Links ent to the cloud before the spawn packets are built, so the cloud's mount packet
        // in spawn is built from this link.
        ent.k(cloud);
        ent.a(GenericAttributes.a).a(modeledEntity.getEntity().getMaxHealth());
        ent.c((float) modeledEntity.getEntity().getHealth());

        // Keyed by ent's id rather than the cloud's, so passengers in buf ride ent while getId
        // reports the cloud.
        buf = new MountBuf(ent.ae());
    }

    @Override
    public void spawn(Player player) {
        // The cloud is spawned and given metadata before ent, then the cloud's mount packet comes
        // before buf's, so the client has both entities before any mount packet refers to them.
        PacketPlayOutSpawnEntity sel = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(cloud.ae(), cloud.ai(), true);
        PacketPlayOutSpawnEntityLiving sel2 = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd2 = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(ent.ae(), ent.ep().b());
        PacketPlayOutMount mount = new PacketPlayOutMount(cloud);
        PacketPlayOutMount mount2 = new PacketPlayOutMount(buf);

        sendPackets(player, sel, emd, sel2, emd2, ua, mount, mount2);
    }

    @Override
    public void setPosition(Location location) {
        // The cloud always gets pitch and yaw of 0 and stays 0.375 below the given Y.
        cloud.a(location.getX(), location.getY() + -0.375, location.getZ(), 0, 0);
        ent.a(location.getX(), location.getY() + -0.375, location.getZ(), location.getYaw(), 0);

        PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);
        // Ent only receives a look packet; its client position comes from the cloud mount sent in
        // spawn. The yaw is scaled to 256 steps per turn: 90 degrees gives 64, and 270 degrees
        // gives 192, which the byte cast wraps to -64. Pitch is always sent as 0.
        PacketPlayOutEntity.PacketPlayOutEntityLook tpB = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.ae(), (byte) (ent.getBukkitYaw() * 256.0F / 360.0F), (byte) 0, false);
        sendPackets(tpA, tpB);

        // Passengers are moved to the unshifted location, not to the cloud's lowered Y. This runs
        // on the main server thread on a later tick.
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
        // Destroys both entities in one packet, so clients drop the cloud and the stand together.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(cloud.ae(), ent.ae());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {

    }

    @Override
    public int getId() {
        // Returns the cloud's id, while buf and the health metadata use ent's id.
        return cloud.ae();
    }

    /**
     * Each online player in range receives every packet in the given order; null or offline
     * entries are skipped.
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
     * A null player turns this into the broadcast above.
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
        // Recorded before the handle changes so the mount packet below already includes it.
        buf.passengers.add(entity);
        if (!(entity instanceof Player)) {
            ((CraftEntity) entity).getHandle().b(EntityPose.a);

            // A non-player driver is kept in buf and also made to ride the modeled entity's base
            // entity through Bukkit.
            if (isDriver) {
                buf.driver = entity;
                ((Entity)modeledEntity.getEntity().getBase()).addPassenger(entity);
            }
        }
        else {
            ((CraftEntity) entity).getHandle().a(ent, true);
        }

        // Rebuilt from the whole of buf on each change, so clients get the complete passenger
        // list.
        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(mount);
    }

    @Override
    public void removePassenger(Entity entity, boolean isDriver) {
        if (!(entity instanceof Player)) {
            if (isDriver) {
                // Clears the driver only if this entity holds the slot, so removing another
                // non-player keeps the current driver.
                if (buf.driver == entity)
                    buf.driver = null;
                ((Entity)modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        }
        else {
            ((CraftEntity) entity).getHandle().p();
        }

        // Removal comes after the handle changes and before the packet is rebuilt.
        buf.passengers.remove(entity);

        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(mount);
    }

    @Override
    public void updateHealth() {
        ent.c((float) modeledEntity.getEntity().getHealth());
        // Only changed metadata is sent (false), using ent's id rather than the cloud's.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(emd);
    }

    @Override
    public List<Entity> getPassengers() {
        // Returns a copy; changes to it do not reach buf.
        return new ArrayList<>(buf.passengers);
    }
}
