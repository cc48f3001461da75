// Stand-in for the Bukkit API (org.bukkit.util.BoundingBox): only the members this plug-in calls.
package org.bukkit.util;

import org.bukkit.block.BlockFace;

public class BoundingBox {
	private double minX, minY, minZ, maxX, maxY, maxZ;

	public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
		minX = Math.min(x1, x2);
		minY = Math.min(y1, y2);
		minZ = Math.min(z1, z2);
		maxX = Math.max(x1, x2);
		maxY = Math.max(y1, y2);
		maxZ = Math.max(z1, z2);
	}

	public static BoundingBox of(Vector corner1, Vector corner2) {
		return new BoundingBox(corner1.getX(), corner1.getY(), corner1.getZ(), corner2.getX(), corner2.getY(), corner2.getZ());
	}

	public double getWidthX() { return maxX - minX; }

	public double getWidthZ() { return maxZ - minZ; }

	public double getHeight() { return maxY - minY; }

	public Vector getMin() { return new Vector(minX, minY, minZ); }

	public Vector getMax() { return new Vector(maxX, maxY, maxZ); }

	public Vector getCenter() { return new Vector((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }

	public boolean overlaps(BoundingBox o) {
		return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
	}

	/**
	 * A negative expansion here keeps moving each side without limit, so min can pass max; Bukkit
	 * limits such shrinking so the box never inverts.
	 */
	public BoundingBox expand(double expansion) {
		minX -= expansion;
		minY -= expansion;
		minZ -= expansion;
		maxX += expansion;
		maxY += expansion;
		maxZ += expansion;
		return this;
	}

	/** Grows the box on the side each component of the direction points to. */
	public BoundingBox expandDirectional(Vector direction) {
		if (direction.getX() < 0) minX += direction.getX(); else maxX += direction.getX();
		if (direction.getY() < 0) minY += direction.getY(); else maxY += direction.getY();
		if (direction.getZ() < 0) minZ += direction.getZ(); else maxZ += direction.getZ();
		return this;
	}

	/** Slab test: the nearest point where the ray from start enters the box within maxDistance, or null. */
	public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
		if (maxDistance < 0) return null;
		// A zero-length direction is not rejected here and normalizing it gives NaN components,
		// whereas Bukkit throws IllegalArgumentException.
		Vector dir = direction.clone().normalize();
		double[] s = {start.getX(), start.getY(), start.getZ()};
		double[] d = {dir.getX(), dir.getY(), dir.getZ()};
		double[] lo = {minX, minY, minZ};
		double[] hi = {maxX, maxY, maxZ};
		BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
		double tMin = Double.NEGATIVE_INFINITY, tMax = Double.POSITIVE_INFINITY;
		BlockFace face = null;
		for (int i = 0; i < 3; i++) {
			if (d[i] == 0) {
				if (s[i] < lo[i] || s[i] > hi[i]) return null;
				continue;
			}
			double div = 1 / d[i];
			double t1 = (lo[i] - s[i]) * div, t2 = (hi[i] - s[i]) * div;
			BlockFace f = d[i] > 0 ? faces[i][0] : faces[i][1];
			if (t1 > t2) {
				double t = t1;
				t1 = t2;
				t2 = t;
			}
			if (t1 > tMin) {
				tMin = t1;
				face = f;
			}
			tMax = Math.min(tMax, t2);
		}
		if (tMax < 0 || tMin > tMax || tMin > maxDistance) return null;
		// A start inside the box yields the start point here, whereas Bukkit reports where the ray
		// leaves the box, with that exit face.
		if (tMin < 0) tMin = 0;
		return new RayTraceResult(dir.multiply(tMin).add(start), face);
	}

	@Override
	public String toString() {
		return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
	}
}
