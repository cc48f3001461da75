package com.peldalio.modelengine.nms.v1_16_R2.controller;

import net.minecraft.server.v1_16_R2.BaseBlockPosition;
import net.minecraft.server.v1_16_R2.EntityInsentient;
import net.minecraft.server.v1_16_R2.Navigation;
import net.minecraft.server.v1_16_R2.Vec3D;
import net.minecraft.server.v1_16_R2.World;

/**
 * Navigation that may advance past a path node early, based on how close the entity is to it.
 */
public class MENavigation extends Navigation {

    public MENavigation(EntityInsentient ent, World world) {
        super(ent, world);
    }

    protected void l() {

        Vec3D currentLocation = b();
        // Width 0.6 gives 0.45 and width 1.4 gives 0.7. Both branches give 0.375 at width 0.75.
        l = a.getWidth() > 0.75f
                ? a.getWidth() / 2f
                : 0.75f - a.getWidth() / 2f;

        if(c != null) {
            if(retestNewLocation()) {
                c.a();
            }
        }
        // This call runs every tick, whether or not the node was advanced.
        this.a(currentLocation);
    }

    /**
     * @return whether the pathfindNavigation should test for a new location or not
     */
    private boolean retestNewLocation() {

        if(c == null || c.c()) {
            return false;
        }

        BaseBlockPosition nextNodeLocation = c.g();
        // Width 0.6 gives (int)1.6 * 0.5 = 0.5. Width 1.4 gives (int)2.4 * 0.5 = 1.0.
        double offset = (int) (a.getWidth() + 1.0f) * 0.5d;
        double deltaX = Math.abs(a.locX() - (nextNodeLocation.getX() + offset));
        double deltaY = Math.abs(a.locY() - nextNodeLocation.getY());
        double deltaZ = Math.abs(a.locZ() - (nextNodeLocation.getZ() + offset));

        // check if we are within the node-distance
        boolean isNearNextNode = deltaX < l && deltaZ < l && deltaY < 1;
        // check the path type of the current path point
        boolean standingOnNextNode = a.b(c.h().l);
        // if we are within the node-distance we can try a shortcut to the next node
        boolean canTestNextNode = shouldTargetNextNode(b());

        // && binds tighter than ||, so being near the node is enough by itself. Otherwise both of
        // the other checks must hold.
        return isNearNextNode || standingOnNextNode && canTestNextNode;
    }

    /**
     * @param location the current vector of the entity
     * @return whether the pathfindNavigation should target the node after the current target
     */
    private boolean shouldTargetNextNode(Vec3D location) {

        // next node index is out of bounds, so we can't test this shortcut
        if(c.f() + 1 >= c.e()) {
            return false;
        }

        // mark all the vectors as nms vectors for calculation
        Vec3D nodeLocation = Vec3D.c(c.g());

        // check the distance between entity and current node
        if(!location.a(nodeLocation, 2d)) {
            return false;
        }
        // next-node as vector
        Vec3D nextNodeLocation = Vec3D.c(c.d(c.f() + 1));

        // vector from node to next-node
        Vec3D nodeToNext = nextNodeLocation.d(nodeLocation);
        // vector from node to entity
        Vec3D nodeToCurrent = location.d(nodeLocation);

        // positive if the entity is already past the node towards the next one
        return nodeToNext.b(nodeToCurrent) > 0d;
    }
}
