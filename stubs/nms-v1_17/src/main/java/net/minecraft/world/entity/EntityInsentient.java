// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.world.entity.EntityInsentient, a mob): its controllers under
// the 1.17 names the plug-in reads and writes by name (bK look, bL move, bN navigation; bO goal selector).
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

    protected ControllerLook bK;
    protected ControllerMove bL;
    protected ControllerJump bM;
    protected NavigationAbstract bN;
    public final PathfinderGoalSelector bO = new PathfinderGoalSelector();

    public EntityInsentient(EntityTypes<?> type, World world) {
        super(type, world);
        this.bK = new ControllerLook(this);
        this.bL = new ControllerMove(this);
        this.bM = new ControllerJump(this);
        this.bN = new Navigation(this, world);
    }

    public ControllerLook getControllerLook() {
        return bK;
    }

    public ControllerMove getControllerMove() {
        return bL;
    }

    public ControllerJump getControllerJump() {
        return bM;
    }

    public NavigationAbstract getNavigation() {
        return bN;
    }

    /** Whether the mob may walk over a node of the given kind. */
    public boolean b(PathType type) {
        return type != PathType.a;
    }

    /** A tick runs the mob's controllers, as its AI step does, then moves the mob by its motion and slows that as on ground (x and z
     * by 0.546, y by 0.98); no gravity pulls, as the world has no ground to fall to. */
    @Override
    public void tick() {
        super.tick();
        bL.a();
        bM.b();
        bK.a();
        Vec3D mot = getMot();
        move(EnumMoveType.a, mot);
        setMot(mot.b * 0.546, mot.c * 0.98, mot.d * 0.546);
    }
}
