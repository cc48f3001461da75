// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity): the Bukkit face of a server entity.
package org.bukkit.craftbukkit.v1_16_R3.entity;

import io.netty.channel.Channel;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.StandInEntity;
import org.bukkit.entity.Entity;

public class CraftEntity extends StandInEntity implements Entity {
	protected final net.minecraft.server.v1_16_R3.Entity entity;

	public CraftEntity(net.minecraft.server.v1_16_R3.Entity entity) {
		super(entity.getId(), entity.getUniqueID(), entity.getEntityType().bukkit, entity.getWorld().getWorld(), location(entity));
		this.entity = entity;
	}

	protected CraftEntity(net.minecraft.server.v1_16_R3.Entity entity, String name, Channel channel) {
		super(entity.getId(), name, entity.getUniqueID(), channel, entity.getWorld().getWorld(), location(entity));
		this.entity = entity;
	}

	private static Location location(net.minecraft.server.v1_16_R3.Entity entity) {
		return new Location(entity.getWorld().getWorld(), entity.locX(), entity.locY(), entity.locZ(), entity.yaw, entity.pitch);
	}

	public net.minecraft.server.v1_16_R3.Entity getHandle() {
		return entity;
	}

	/** Where the server entity is. */
	@Override
	public Location getLocation() {
		return location(entity);
	}

	@Override
	public boolean teleport(Location location) {
		super.teleport(location);
		entity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
		// This stub always returns true. CraftBukkit returns false for a dead entity or one
		// carrying passengers, and first dismounts a riding entity.
		return true;
	}
}
