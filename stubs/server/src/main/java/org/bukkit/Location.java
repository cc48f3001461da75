// Stand-in for the Bukkit API (org.bukkit.Location): only the members this plug-in calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.NumberConversions;
import org.bukkit.util.Vector;

/**
 * Unlike Bukkit's Location, which overrides equals and hashCode over world, coordinates, yaw and
 * pitch, this stub keeps Object's identity equality, so two Locations at one place are unequal.
 */
public class Location implements Cloneable {
	private World world;
	private double x, y, z;
	private float yaw, pitch;

	public Location(World world, double x, double y, double z) {
		this(world, x, y, z, 0, 0);
	}

	public Location(World world, double x, double y, double z, float yaw, float pitch) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public World getWorld() { return world; }

	public void setWorld(World world) { this.world = world; }

	public Block getBlock() {
		return world.getBlockAt(NumberConversions.floor(x), NumberConversions.floor(y), NumberConversions.floor(z));
	}

	public double getX() { return x; }

	public double getY() { return y; }

	public double getZ() { return z; }

	public float getYaw() { return yaw; }

	public void setYaw(float yaw) { this.yaw = yaw; }

	public float getPitch() { return pitch; }

	public void setPitch(float pitch) { this.pitch = pitch; }

	/** The unit vector the yaw and pitch look along. */
	public Vector getDirection() {
		double rotX = Math.toRadians(yaw);
		double rotY = Math.toRadians(pitch);
		double xz = Math.cos(rotY);
		return new Vector(-xz * Math.sin(rotX), -Math.sin(rotY), xz * Math.cos(rotX));
	}

	public Location add(Vector vec) {
		return add(vec.getX(), vec.getY(), vec.getZ());
	}

	public Location add(double x, double y, double z) {
		this.x += x;
		this.y += y;
		this.z += z;
		return this;
	}

	public Location subtract(Location loc) {
		if (loc.world != world) throw new IllegalArgumentException("Cannot subtract Locations of differing worlds");
		return add(-loc.x, -loc.y, -loc.z);
	}

	public double lengthSquared() { return x * x + y * y + z * z; }

	public Vector toVector() { return new Vector(x, y, z); }

	public void checkFinite() {
		NumberConversions.checkFinite(x, "x not finite");
		NumberConversions.checkFinite(y, "y not finite");
		NumberConversions.checkFinite(z, "z not finite");
		NumberConversions.checkFinite(yaw, "yaw not finite");
		NumberConversions.checkFinite(pitch, "pitch not finite");
	}

	@Override
	public Location clone() {
		try {
			return (Location) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public String toString() {
		return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z + ",pitch=" + pitch + ",yaw=" + yaw + "}";
	}
}
