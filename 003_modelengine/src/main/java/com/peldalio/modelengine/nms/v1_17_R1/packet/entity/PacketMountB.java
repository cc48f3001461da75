/*
 * Shows a model's mount point as two packet-only entities: an invisible area effect cloud at the
 * bottom and an invisible marker armor stand riding it. The constructor links the stand to the
 * cloud with startRiding, and spawn sends both entities, the stand's attributes, the cloud's mount
 * packet and then buf's passenger mount packet. On later moves only the cloud is teleported and
 * the stand gets a look packet. getId reports the cloud's id, not the stand's. Passengers, driver
 * and packet delivery work the same way as in PacketMountA.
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

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_17_R1.CraftParticle;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketMountB extends AbstractArmorStand implements IMount {

    private final ModeledEntity modeledEntity;
    /**
     * Serves as a vehicle for the armor stand; it is never added to a world here, since
     * spawnToWorld is empty.
     */
    private final EntityAreaEffectCloud cloud;
    private final WaterArmorStand ent;
    private final MountBuf buf;

    public PacketMountB(Location location, PartEntity model) {
        super(model);

        modeledEntity = model.getActiveModel().getModeledEntity();
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // The cloud sits 0.375 below the given location, and setPosition keeps that same offset.
        cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375, location.getZ());
        // make it invisible
        cloud.setRadius(0.0f);
        // With all three radius values at 0, the cloud has no area, and the duration is set very
        // large before it is hidden and given the barrier particle.
        cloud.setRadiusOnUse(0.0f);
        cloud.setRadiusPerTick(0.0f);
        cloud.setDuration(10000000);
        cloud.setInvisible(true);
        cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        // The stand's starting height uses the inherited offset, while setPosition later places it
        // at the cloud's height.
        ent = new WaterArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.setNoGravity(true);
        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        // Links stand to cloud on the server; clients learn the link from the cloud mount packet
        // sent in spawn.
        ent.startRiding(cloud);
        // Max health is set on the attribute before the current health, so the stand mirrors the
        // modeled entity's health.
        ent.getAttributeInstance(GenericAttributes.a).setValue(modeledEntity.getEntity().getMaxHealth());
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        buf = new MountBuf(ent.getId());
    }

    @Override
    public void spawn(Player player) {
        // Each entity's spawn comes before the metadata, attribute and mount packets that use its
        // id; the cloud mount puts the stand on the cloud, and the buf mount then puts the
        // passengers on the stand.
        PacketPlayOutSpawnEntity cloudSpawn = new PacketPlayOutSpawnEntity(cloud);
        PacketPlayOutEntityMetadata cloudMeta = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        PacketPlayOutSpawnEntityLiving entSpawn = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata entMeta = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutMount cloudMount = new PacketPlayOutMount(cloud);
        PacketPlayOutMount buffMount = new PacketPlayOutMount(buf);
        sendPackets(player, cloudSpawn, cloudMeta, entSpawn, entMeta, ua, cloudMount, buffMount);
    }

    @Override
    public void setPosition(Location location) {
        // Both entities get the same lowered position, but only the stand keeps the yaw; pitch is
        // 0 for both.
        cloud.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), 0, 0);
        ent.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), location.getYaw(), 0);
        PacketPlayOutEntityTeleport cloudTp = new PacketPlayOutEntityTeleport(cloud);
        // Yaw becomes a byte as 256 steps per turn, for example 90 degrees gives 64, while 180
        // gives 128, which the byte cast wraps to -128.
        PacketPlayOutEntity.PacketPlayOutEntityLook entLook = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(), (byte)(ent.getBukkitYaw() * 256.0F / 360.0F), (byte) 0, false);
        // Only the cloud is teleported; the stand's position follows from riding it, so it needs
        // no teleport.
        sendPackets(cloudTp, entLook);
        for (Entity passenger : buf.passengers) {
            // A non-player driver rides the base entity instead (see addPassenger), so it is left
            // where it is.
            if (passenger == buf.driver && !(passenger instanceof Player))
                continue;
            net.minecraft.world.entity.Entity entity = ((CraftEntity) passenger).getHandle();
            // Passengers get g with the unshifted coordinates, setMot with Vec3D.a and K set to 0.
            entity.g(location.getX(), location.getY(), location.getZ());
            entity.setMot(Vec3D.a);
            entity.K = 0;
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {}

    @Override
    public void despawn(Player player) {
        // Both entities are destroyed in one send, so neither is left on the client.
        PacketPlayOutEntityDestroy cloudDestroy = new PacketPlayOutEntityDestroy(cloud.getId());
        PacketPlayOutEntityDestroy entDestroy = new PacketPlayOutEntityDestroy(ent.getId());
        sendPackets(player, cloudDestroy, entDestroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {}

    @Override
    public int getId() {
        // The cloud's id is returned because the cloud is the bottom entity on clients.
        return cloud.getId();
    }

    private void sendPackets(Packet<?>... packets) {
        // Null or offline players in range are skipped; the rest get every packet in order.
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl == null || !pl.isOnline())
                continue;
            NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
            for (Packet<?> packet : packets)
                nm.sendPacket(packet);
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player turns a targeted send into a broadcast to everyone in range.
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
        // A driver that is not a player is recorded in buf and also made a passenger of the base
        // entity; a player's handle gets a(ent, true) with the stand, not the cloud.
        if (!(entity instanceof Player)) {
            ((CraftEntity) entity).getHandle().setPose(EntityPose.a);
            if (isDriver) {
                buf.driver = entity;
                ((Entity) modeledEntity.getEntity().getBase()).addPassenger(entity);
            }
        } else
            ((CraftEntity) entity).getHandle().a(ent, true);
        // The mount packet is rebuilt from buf so that clients see the new passenger list.
        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(mount);
    }

    @Override
    public void removePassenger(Entity entity, boolean isDriver) {
        if (!(entity instanceof Player)) {
            if (isDriver) {
                // The driver field is cleared only on a match, but the base entity's
                // removePassenger runs for any entity flagged as driver.
                if (buf.driver == entity)
                    buf.driver = null;
                ((Entity) modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        } else
            ((CraftEntity) entity).getHandle().stopRiding();
        // Removal happens before the packet is built, so the resent list leaves the entity out.
        buf.passengers.remove(entity);
        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(mount);
    }

    @Override
    public void updateHealth() {
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        // Only the stand carries health, so only its metadata is resent, with false instead of
        // spawn's true.
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(emd);
    }

    @Override
    public List<Entity> getPassengers() {
        // Returns a copy so that callers cannot change buf.passengers.
        return new ArrayList<>(buf.passengers);
    }
}
