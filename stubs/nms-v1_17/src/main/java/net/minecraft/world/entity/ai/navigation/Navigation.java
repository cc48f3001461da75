// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.entity.ai.navigation.Navigation, ground navigation).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.level.World;

public class Navigation extends NavigationAbstract {

    public Navigation(EntityInsentient mob, World world) {
        super(mob, world);
    }
}
