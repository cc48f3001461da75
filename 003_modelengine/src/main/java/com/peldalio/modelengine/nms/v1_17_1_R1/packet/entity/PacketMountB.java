/*
 * Builds a packet-only seat from two entities: a zero-radius, invisible area effect cloud at the
 * bottom, and an invisible, silent marker armor stand riding it, with other entities riding the
 * stand. Both are constructed on the world handle without being added to the world. They are
 * shown, moved and removed purely through packets sent to one player or, when none is given, to
 * every online player in range. Movement teleports the cloud and sends only a look packet for the
 * stand, which follows the cloud as its passenger. Riders and the driver live in MountBuf, and
 * each change to them sends a new mount packet.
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
    private final EntityAreaEffectCloud cloud;
    private final WaterArmorStand ent;
    private final MountBuf buf;

    public PacketMountB(Location location, PartEntity model) {
        super(model);
        this.modeledEntity = model.getActiveModel().getModeledEntity();
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // Invisible, long-lived area effect cloud that the armor stand rides on
        this.cloud = new EntityAreaEffectCloud(world, location.getX(), location.getY() + -0.375, location.getZ());
        // All three radius values are zero, so the cloud covers no area.
        this.cloud.setRadius(0);
        this.cloud.setRadiusOnUse(0);
        this.cloud.setRadiusPerTick(0);
        this.cloud.setDuration(10000000);
        this.cloud.setInvisible(true);
        this.cloud.setParticle(CraftParticle.toNMS(Particle.BARRIER));

        // The stand starts at the location's Y plus offset, while setPosition later places both
        // entities at Y - 0.375.
        this.ent = new WaterArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        this.ent.setNoGravity(true);
        this.ent.setInvisible(true);
        this.ent.setMarker(true);
        this.ent.setSilent(true);
        // Server-side counterpart of the cloud mount packet that spawn sends.
        this.ent.startRiding(cloud);
        // Max health is applied before health because setHealth clamps to the max, exactly as in
        // the single-stand mount.
        this.ent.getAttributeInstance(GenericAttributes.a).setValue(modeledEntity.getEntity().getMaxHealth());
        this.ent.setHealth((float) modeledEntity.getEntity().getHealth());
        this.buf = new MountBuf(ent.getId());
    }

    @Override
    public void spawn(Player player) {
        // The cloud uses the plain spawn packet and the stand the living one, and each is followed
        // by its full metadata.
        final PacketPlayOutSpawnEntity sel = new PacketPlayOutSpawnEntity(cloud);
        final PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(cloud.getId(), cloud.getDataWatcher(), true);
        final PacketPlayOutSpawnEntityLiving sel2 = new PacketPlayOutSpawnEntityLiving(ent);
        final PacketPlayOutEntityMetadata emd2 = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        final PacketPlayOutUpdateAttributes ua = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        // mount puts the stand on the cloud and mount2 puts the riders on the stand; both come
        // after both spawns, so every id they name is already known to the client.
        final PacketPlayOutMount mount = new PacketPlayOutMount(cloud);
        final PacketPlayOutMount mount2 = new PacketPlayOutMount(buf);

        sendPackets(player, sel, emd, sel2, emd2, ua, mount, mount2);
    }

    @Override
    public void setPosition(Location location) {
        // Both entities go to Y - 0.375 with pitch 0, and the cloud also drops yaw, which only the
        // stand keeps.
        cloud.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), 0, 0);
        ent.setLocation(location.getX(), location.getY() + -0.375, location.getZ(), location.getYaw(), 0);
        final PacketPlayOutEntityTeleport tpA = new PacketPlayOutEntityTeleport(cloud);
        // Yaw packed into a byte angle (256 steps per full turn)
        final PacketPlayOutEntity.PacketPlayOutEntityLook tpB = new PacketPlayOutEntity.PacketPlayOutEntityLook(ent.getId(), (byte) (ent.getBukkitYaw() * 256.0F / 360.0F), (byte) 0, false);
        // The stand gets no teleport of its own; as the cloud's passenger it moves with the
        // cloud's teleport.
        sendPackets(tpA, tpB);
        // Keep passengers at the mount position; a non-player driver is carried by the base entity
        for (Entity passenger : buf.passengers) {
            if (passenger == buf.driver && !(passenger instanceof Player))
                continue;
            net.minecraft.world.entity.Entity entity = ((CraftEntity) passenger).getHandle();
            // Riders are pinned to the unshifted location with motion and K cleared, not to the Y
            // - 0.375 used for the cloud and stand.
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
        // One destroy packet removes the cloud and the stand together.
        final PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[] {cloud.getId(), ent.getId()});
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {

    }

    @Override
    public int getId() {
        // Reports the cloud's id, while buf and the health metadata use the stand's id.
        return cloud.getId();
    }

    /**
     * Sends each packet in order to every online player in range, skipping null and offline
     * entries.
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
     * A null player falls back to the broadcast above.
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
        // Non-player riders get EntityPose.a, and a non-player driver is also added to the base
        // entity; player riders are attached server-side to the stand, not the cloud, through
        // a(ent, true).
        if (!(entity instanceof Player)) {
            ((CraftEntity) entity).getHandle().setPose(EntityPose.a);
            if (isDriver) {
                buf.driver = entity;
                ((Entity) modeledEntity.getEntity().getBase()).addPassenger(entity);
            }

        } else {
            ((CraftEntity) entity).getHandle().a(ent, true);
        }
        // Built after buf has changed, so it reflects the new rider list.
        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(mount);
    }

    @Override
    public void removePassenger(Entity entity, boolean isDriver) {
        // Only a non-player driver is detached from the base entity, and the driver slot is
        // cleared only if it held this entity.
        if (!(entity instanceof Player)) {
            if (isDriver) {
                if (buf.driver == entity)
                    buf.driver = null;
                ((Entity) modeledEntity.getEntity().getBase()).removePassenger(entity);
            }
        } else {
            ((CraftEntity) entity).getHandle().stopRiding();
        }
        // Dropped from buf last, so the following mount packet omits it.
        buf.passengers.remove(entity);
        PacketPlayOutMount mount = new PacketPlayOutMount(buf);
        sendPackets(mount);
    }

    @Override
    public void updateHealth() {
        ent.setHealth((float) modeledEntity.getEntity().getHealth());
        // Health lives on the stand, not the cloud, so the metadata uses the stand's id; false
        // sends only the changed value.
        final PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(emd);
    }

    @Override
    public List<Entity> getPassengers() {
        // Returns a copy, so changes to the result leave buf untouched.
        return new ArrayList<>(buf.passengers);
    }
}
