// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.world.entity.ai.control.ControllerJump).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.EntityInsentient;

public class ControllerJump {

    private final EntityInsentient mob;
    private boolean jump;

    public ControllerJump(EntityInsentient mob) {
        this.mob = mob;
    }

    public void jump() {
        jump = true;
    }

    /** The tick: a wanted jump becomes the mob's jumping flag for one tick. */
    public void b() {
        mob.setJumping(jump);
        jump = false;
    }
}
