/*
 * Subclasses NavigationSpider so that an incoming path starts at its nearest remaining node, via
 * getNodeDistanceSquared in a(PathEntity, double). k() may call c.a() before the current node is
 * reached, using shouldTargetNextNodeInDirection. Both checks measure against the point (a.df(),
 * a.dh(), a.dl()). The constructor copies oldNav.q(), f() and e() into a, b and c after super(mob,
 * mob.s).
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationSpider;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class WallClimberNavigationWrapper extends NavigationSpider {
	public WallClimberNavigationWrapper(EntityInsentient mob, NavigationSpider oldNav) {
		super(mob, mob.s);

		a(oldNav.q());
		b(oldNav.f());
		c(oldNav.e());
	}

	@Override
	public boolean a(@Nullable PathEntity newPath, double speed) {
		if (newPath != null && !newPath.a(c)) {
			int closestNode = newPath.f();
			double distanceSqr = getNodeDistanceSquared(newPath.a(a));
			for (int i = closestNode + 1; i < newPath.e(); i++){
				double temp = getNodeDistanceSquared(newPath.a(a, i));
				if (temp < distanceSqr) {
					distanceSqr = temp;
					closestNode = i;
				}
			}
			newPath.c(closestNode);
		}
		return super.a(newPath, speed);
	}

	private double getNodeDistanceSquared(Vec3D pos) {
		double x = pos.c - a.df();
		double y = pos.d - a.dh();
		double z = pos.e - a.dl();
		return x * x + y * y + z * z;
	}

	// Let the npc continue to move if the current target node is not reached, but the next one is
	protected void k() {
		Vec3D mobPosition = b();
		l = a.cW() > 0.75F ? a.cW() / 2.0F : 0.75F - a.cW() / 2.0F;
		Vec3D targetNodePosition = c.a(a);
		final double distX = Math.abs(a.df() - targetNodePosition.c);
		final double distY = Math.abs(a.dh() - targetNodePosition.d);
		final double distZ = Math.abs(a.dl() - targetNodePosition.e);
		final boolean arrivedNode = distX < l && distZ < l && distY < 1.0D;

		if (arrivedNode || a.b(c.h().l) && shouldTargetNextNodeInDirection(mobPosition)) {
			c.a();
		}

		b(mobPosition);
	}

	private boolean shouldTargetNextNodeInDirection(Vec3D mobPos) {
		// Returns false when c has no index after c.f(), with c.e() as the same upper bound that
		// a() uses for its loop. This also keeps c.a(a, c.f() + 1) below within that bound.
		// Example: f() = 3 and e() = 4 give false.
		if (c.f() + 1 >= c.e()) {
			return false;
		}

		Vec3D targetNodePosition = c.a(a);
		if (!mobPos.a(targetNodePosition, 2.0D)) {
			return false;
		} else {
			// Once mobPos passes the 2.0 test, a(mobPos, c.a(a)) returning true is enough. Only
			// otherwise is the sign of nextNodeDir.b(mobDir) checked, with both vectors built from
			// targetNodePosition through d.
			if (a(mobPos, c.a(a))) {
				return true;
			}

			Vec3D nextNodePosition = c.a(a, c.f() + 1);
			Vec3D nextNodeDir = nextNodePosition.d(targetNodePosition);
			Vec3D mobDir = mobPos.d(targetNodePosition);
			return nextNodeDir.b(mobDir) > 0.0D;
		}
	}
}
