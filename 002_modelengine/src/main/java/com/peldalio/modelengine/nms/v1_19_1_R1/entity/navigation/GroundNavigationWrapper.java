/*
 * Subclasses Navigation with the same two changes as the flying wrapper. a(PathEntity, double)
 * passes the index of an incoming path's nearest forward node to newPath.c before calling super.
 * k() decides on each call whether to call c.a(), then calls b with the position it read first.
 * The constructor builds on mob.s and copies oldNav.q(), f() and e() into a, b and c.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class GroundNavigationWrapper extends Navigation {

	public GroundNavigationWrapper(EntityInsentient mob, Navigation oldNav) {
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
		// Arrival needs both horizontal gaps under l and the vertical gap under 1.0. With l =
		// 0.45, gaps of 0.3, 0.5 and 0.2 count as arrived, but a horizontal gap of 0.5 does not.
		final boolean arrivedNode = distX < l && distZ < l && distY < 1.0D;

		// && binds tighter than ||, so arrival alone is enough. shouldTargetNextNodeInDirection
		// runs only when arrivedNode is false and a.b(c.h().l) is true.
		if (arrivedNode || a.b(c.h().l) && shouldTargetNextNodeInDirection(mobPosition)) {
			c.a();
		}

		b(mobPosition);
	}

	private boolean shouldTargetNextNodeInDirection(Vec3D mobPos) {
		if (c.f() + 1 >= c.e()) {
			return false;
		}

		Vec3D targetNodePosition = c.a(a);
		if (!mobPos.a(targetNodePosition, 2.0D)) {
			return false;
		} else {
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
