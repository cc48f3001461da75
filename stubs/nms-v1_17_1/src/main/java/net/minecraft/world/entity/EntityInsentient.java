// Stand-in for the Minecraft server internals of 1.17.1 (net.minecraft.world.entity.EntityInsentient, a mob): its controllers under
// the 1.17.1 names the plug-in reads and writes by name (bL look, bM move, bO navigation; bP goal selector).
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

    protected ControllerLook bL;
    protected ControllerMove bM;
    protected ControllerJump bN;
    protected NavigationAbstract bO;
    public final PathfinderGoalSelector bP = new PathfinderGoalSelector();

    public EntityInsentient(EntityTypes<?> type, World world) {
        super(type, world);
        this.bL = new ControllerLook(this);
        this.bM = new ControllerMove(this);
        this.bN = new ControllerJump(this);
        this.bO = new Navigation(this, world);
    }

    public ControllerLook getControllerLook() {
        return bL;
    }

    public ControllerMove getControllerMove() {
        return bM;
    }

    public ControllerJump getControllerJump() {
        return bN;
    }

    public NavigationAbstract getNavigation() {
        return bO;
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
        bM.a();
        bN.b();
        bL.a();
        Vec3D mot = getMot();
        move(EnumMoveType.a, mot);
        setMot(mot.b * 0.546, mot.c * 0.98, mot.d * 0.546);
    }
}
