/*
 * Bone with a MountPoint that keeps a set of rider entities, mounted several at once through
 * varargs and removed one at a time or all together; isDriverBone flags a driver bone.
 */
package com.peldalio.modelengine.api.model.bone;

import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;

import java.util.Set;

import org.bukkit.entity.Entity;

public interface Mountable extends ModelBone {

    MountPoint getMountPoint();

    boolean isDriverBone();

    void mountRiders(Entity... entity);

    void dismountRider(Entity entity);

    void clearRiders();

    Set<Entity> getRiders();
}
