// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.world.entity.decoration.EntityArmorStand): only the members the plug-in calls.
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
        setPosition(x, y, z);
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
        getDataWatcher().markDirty();
    }

    public void setSmall(boolean small) {
        this.small = small;
        getDataWatcher().markDirty();
    }

    /** Sets the head pose; only a change marks the data as changed. */
    public void setHeadPose(Vector3f pose) {
        if (!pose.equals(headPose)) {
            headPose = pose;
            getDataWatcher().markDirty();
        }
    }
}
