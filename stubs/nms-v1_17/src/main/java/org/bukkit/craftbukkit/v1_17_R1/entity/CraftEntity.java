// Stand-in for CraftBukkit 1.17 (org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity): the Bukkit entity over a server entity
// (getHandle()). Position, passengers and removal are the server entity's.
package org.bukkit.craftbukkit.v1_17_R1.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.entity.EntityLiving;

import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.StandInEntity;
import org.bukkit.entity.Entity;

public class CraftEntity extends StandInEntity implements Entity {

    protected final net.minecraft.world.entity.Entity entity;

    public CraftEntity(net.minecraft.world.entity.Entity entity) {
        super(entity.getId(), entity.getUniqueID(), entity.getEntityType().getBukkitType(), entity.t.getWorld(), locationOf(entity));
        this.entity = entity;
    }

    protected CraftEntity(EntityPlayer player) {
        super(player.getId(), player.getName(), player.getUniqueID(), player.b.a.k, player.t.getWorld(), locationOf(player));
        this.entity = player;
    }

    /** The Bukkit entity of a server entity, of the Craft class for its kind. */
    public static CraftEntity getEntity(net.minecraft.world.entity.Entity entity) {
        // Only three Craft classes here, where CraftBukkit picks a specific one per kind, such as
        // armor stands.
        if (entity instanceof EntityPlayer player)
            return new CraftPlayer(player);
        if (entity instanceof EntityLiving living)
            return new CraftLivingEntity(living);
        return new CraftEntity(entity);
    }

    private static Location locationOf(net.minecraft.world.entity.Entity entity) {
        return new Location(entity.t.getWorld(), entity.locX(), entity.locY(), entity.locZ(), entity.getYRot(), entity.getXRot());
    }

    public net.minecraft.world.entity.Entity getHandle() {
        return entity;
    }

    /** Takes the server entity's position, after it moved. */
    public void syncLocation() {
        super.teleport(locationOf(entity));
    }

    @Override
    public boolean teleport(Location location) {
        // Always succeeds here, where CraftBukkit refuses an entity that carries passengers or is
        // removed.
        entity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return true;
    }

    @Override
    public boolean isDead() {
        return entity.isRemoved() || super.isDead();
    }

    @Override
    public List<Entity> getPassengers() {
        List<Entity> passengers = new ArrayList<>();
        for (net.minecraft.world.entity.Entity passenger : entity.getPassengers())
            passengers.add(passenger.getBukkitEntity());
        return passengers;
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        if (!super.addPassenger(passenger))
            return false;
        ((CraftEntity) passenger).getHandle().a(entity, true);
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (!super.removePassenger(passenger))
            return false;
        ((CraftEntity) passenger).getHandle().stopRiding();
        return true;
    }
}
