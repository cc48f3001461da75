// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.world.entity.EntityInsentient, a mob): its controllers under
// the 1.18.1 names the plug-in reads and writes by name (bN look, bO move, bQ navigation; bR goal selector).
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.ControllerJump;
import net.minecraft.world.entity.ai.control.ControllerLook;
import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSelector;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.ai.navigation.NavigationAbstract;
import net.minecraft.world.level.World;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3D;

public class EntityInsentient extends EntityLiving {

    protected ControllerLook bN;
    protected ControllerMove bO;
    protected ControllerJump bP;
    protected NavigationAbstract bQ;
    public final PathfinderGoalSelector bR = new PathfinderGoalSelector();

    public EntityInsentient(EntityTypes<?> type, World world) {
        super(type, world);
        this.bN = new ControllerLook(this);
        this.bO = new ControllerMove(this);
        this.bP = new ControllerJump(this);
        this.bQ = new Navigation(this, world);
    }

    /** The look controller. */
    public ControllerLook z() {
        return bN;
    }

    /** The move controller. */
    public ControllerMove A() {
        return bO;
    }

    /** The jump controller. */
    public ControllerJump C() {
        return bP;
    }

    /** The navigation. */
    public NavigationAbstract D() {
        return bQ;
    }

    /** Whether the mob may walk over a node of the given kind. */
    public boolean b(PathType type) {
        return type != PathType.a;
    }

    /** A tick runs the mob's controllers, as its AI step does, then moves the mob by its motion and slows that as on ground (x and z
     * by 0.546, y by 0.98); no gravity pulls, as the world has no ground to fall to. */
    @Override
    public void k() {
        super.k();
        bO.a();
        bP.b();
        bN.a();
        Vec3D mot = da();
        a(EnumMoveType.a, mot);
        n(mot.b * 0.546, mot.c * 0.98, mot.d * 0.546);
    }
}
