// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.world.entity.ai.navigation.NavigationAbstract): a mob's path
// and the steps that follow it.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.level.World;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

public abstract class NavigationAbstract {

    protected final EntityInsentient a;
    protected final World b;
    protected PathEntity c;
    /** How close the mob must come to a node before it heads for the next. */
    protected float l = 0.5f;

    public NavigationAbstract(EntityInsentient mob, World world) {
        this.a = mob;
        this.b = world;
    }

    /** Follows the path: moves on to the next node once the mob is near the current one. */
    protected void l() {
        Vec3D pos = b();
        l = a.cT() > 0.75F ? a.cT() / 2.0F : 0.75F - a.cT() / 2.0F;
        Vec3D node = Vec3D.c(c.g());
        if (Math.abs(pos.b - node.b) < l && Math.abs(pos.d - node.d) < l && Math.abs(pos.c - node.c) < 1.0)
            c.a();
        b(pos);
    }

    /** Checks whether the mob got stuck; this stand-in never finds it stuck. */
    protected void b(Vec3D pos) {
    }

    /** The mob's position as the path follower sees it. */
    protected Vec3D b() {
        return new Vec3D(a.dc(), a.de(), a.di());
    }
}
