// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.world.entity.decoration.EntityArmorStand): only the members the plug-in calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Vector3f;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

public class EntityArmorStand extends EntityLiving {

    private boolean marker;
    private boolean small;
    private Vector3f headPose = new Vector3f(0, 0, 0);

    public EntityArmorStand(World world, double x, double y, double z) {
        super(EntityTypes.ARMOR_STAND, world);
        e(x, y, z);
    }

    /** Sets marker. */
    public void t(boolean marker) {
        this.marker = marker;
        ai().markDirty();
    }

    /** Sets small. */
    public void a(boolean small) {
        this.small = small;
        ai().markDirty();
    }

    /** Sets the head pose; only a change marks the data as changed. */
    public void a(Vector3f pose) {
        if (!pose.equals(headPose)) {
            headPose = pose;
            ai().markDirty();
        }
    }
}
