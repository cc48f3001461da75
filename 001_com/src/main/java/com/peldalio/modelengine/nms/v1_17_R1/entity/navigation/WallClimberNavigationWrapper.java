/*
 * Gives wall-climbing navigation a new start index for each path and its own routine for stepping
 * through nodes. The constructor builds a fresh instance on the entity's t_2 value and copies
 * three settings from the given navigation through r, f and e. The override sets the path's index
 * with c to the nearest node at or after f(), then defers to super. l derives the threshold this.l
 * from the entity's width and calls this.c.a() when the position test or
 * shouldTargetNextNodeInDirection passes. It then hands the position captured first to this.a.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationSpider;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class WallClimberNavigationWrapper extends NavigationSpider {

    public WallClimberNavigationWrapper(final EntityInsentient insentient, final NavigationSpider spider) {
        super(insentient, insentient.t_2);
        this.d(spider.r());
        this.a(spider.f());
        this.b(spider.e());
    }

    @Override
    public boolean a(@Nullable final PathEntity entity, final double speed) {
        // Start the new path at the node closest to the entity
        if (entity != null && !entity.a(this.c)) {
            // Only nodes from f() to e() - 1 are compared, so the index never goes back, and ties
            // keep the earlier node. With f() = 1 and e() = 4 the comparison covers nodes 1, 2 and
            // 3.
            int index = entity.f();
            double nodeDistanceSquared = this.getNodeDistanceSquared(entity.a(this.a));

            for (int i = index + 1; i < entity.e(); ++i) {
                final double candidateDistanceSquared = this.getNodeDistanceSquared(entity.a(this.a, i));
                if (candidateDistanceSquared < nodeDistanceSquared) {
                    nodeDistanceSquared = candidateDistanceSquared;
                    index = i;
                }
            }
            entity.c(index);
        }
        return super.a(entity, speed);
    }

    private double getNodeDistanceSquared(final Vec3D vec3D) {
        // Squared distance between the vector's b, c, d components and the entity's locX, locY,
        // locZ.
        final double dx = vec3D.b - this.a.locX();
        final double dy = vec3D.c - this.a.locY();
        final double dz = vec3D.d - this.a.locZ();
        return dx * dx + dy * dy + dz * dz;
    }

    protected void l() {
        final Vec3D pathPos = this.b();
        // Width 0.4 gives 0.75 - 0.2 = 0.55, width 1.0 gives 0.5, and exactly 0.75 gives 0.375
        // through the second branch.
        this.l = ((this.a.getWidth() > 0.75f) ? (this.a.getWidth() / 2.0f) : (0.75f - this.a.getWidth() / 2.0f));
        final Vec3D nodePos = this.c.a(this.a);
        final double dx = Math.abs(this.a.locX() - nodePos.b);
        final double dy = Math.abs(this.a.locY() - nodePos.c);
        final double dz = Math.abs(this.a.locZ() - nodePos.d);
        // x and z use this.l, y uses a fixed 1.0, and each comparison is strict.
        final boolean reached = dx < this.l && dz < this.l && dy < 1.0;
        // The right side is evaluated only when reached is false. shouldTargetNextNodeInDirection
        // runs only if this.a.b(...) holds.
        if (reached || (this.a.b(this.c.h().l) && this.shouldTargetNextNodeInDirection(pathPos))) {
            this.c.a();
        }
        this.a(pathPos);
    }

    private boolean shouldTargetNextNodeInDirection(final Vec3D pathPos) {
        // False when the current index is the last one, e.g. f() = 2 with e() = 3.
        if (this.c.f() + 1 >= this.c.e()) {
            return false;
        }
        final Vec3D nodePos = this.c.a(this.a);
        if (!pathPos.a(nodePos, 2.0)) {
            return false;
        }
        if (this.a(pathPos, this.c.a(this.a), 0, 0, 0)) {
            return true;
        }
        final Vec3D toNextNode = this.c.a(this.a, this.c.f() + 1).d(nodePos);
        final Vec3D toPath = pathPos.d(nodePos);
        // Zero or a negative result gives false.
        return toNextNode.b(toPath) > 0.0;
    }
}
