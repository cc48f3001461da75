/*
 * Subclasses NavigationGuardian with the same path entry and node-advance rules as the other
 * wrappers here. Unlike them, its constructor takes only the mob and copies nothing from a
 * previous navigation. a(PathEntity, double) starts an incoming path at its nearest forward node.
 * k() calls c.a() on arrival or when the next node lies ahead.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationGuardian;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class WaterBoundNavigationWrapper extends NavigationGuardian {

	public WaterBoundNavigationWrapper(EntityInsentient mob) {
		super(mob, mob.s);
	}

	@Override
	public boolean a(@Nullable PathEntity newPath, double speed) {
		if (newPath != null && !newPath.a(c)) {
			int closestNode = newPath.f();
			double distanceSqr = getNodeDistanceSquared(newPath.a(a));
			// The loop starts one past newPath.f(). If f() is already the last index, nothing is
			// compared, and c receives f() unchanged.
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

		// b receives the value b() returned at the start, read before any c.a() call in this
		// method.
		b(mobPosition);
	}

	private boolean shouldTargetNextNodeInDirection(Vec3D mobPos) {
		// With c.f() equal to c.e() - 1 there is no next node, so this returns false without
		// looking at any position.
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
