/*
 * Bone that entities can ride, backed by a MountPoint from the entity handler. Riders are tracked
 * both in a local concurrent set and on the mount point, and every mount, dismount or clear
 * updates both. A driver bone also registers itself with the entity's mount manager.
 */
package com.peldalio.modelengine.model.bone;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.Mountable;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;

import java.util.Arrays;
import java.util.Set;

import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

public class MountBone extends BasicBone implements Mountable {

    private final MountPoint mountPoint;
    private final boolean isDriverBone;
    /**
     * Because this is a set, a rider appears here only once, whatever is passed to mountRiders.
     */
    private final Set<Entity> riders = Sets.newConcurrentHashSet();

    public MountBone(@NotNull ActiveModel model, @NotNull BlueprintBone bone, boolean isDriver) {
        super(model, bone);

        this.mountPoint = ModelEngineAPI.getEntityHandler().createMountPoint(this);
        this.isDriverBone = isDriver;

        model.getMountHandler().registerSpecialBone(this);
        if (isDriver) {
            model.getModeledEntity().getMountManager().setDriverBone(this);
        }
    }

    @Override
    public void spawn() {
        super.spawn();
        mountPoint.initialize();
        mountPoint.spawn();
    }

    @Override
    public void destroy() {
        // Riders are released before the point despawns.
        clearRiders();
        mountPoint.despawn();
        this.activeModel.getMountHandler().unregisterSpecialBone(boneId);
        super.destroy();
    }

    @Override
    public void mountRiders(Entity... entities) {
        riders.addAll(Arrays.asList(entities));
        mountPoint.addPassengers(entities);
    }

    @Override
    public void dismountRider(Entity entities) {
        riders.remove(entities);
        mountPoint.removePassengers(entities);
    }

    @Override
    public void clearRiders() {
        riders.clear();
        mountPoint.clearPassengers();
    }

    @Override
    public Set<Entity> getRiders() {
        // Returns an immutable snapshot, so later mounts and dismounts do not change it and it
        // cannot be edited.
        return ImmutableSet.copyOf(riders);
    }

    @Override
    public MountPoint getMountPoint() {
        return mountPoint;
    }

    @Override
    public boolean isDriverBone() {
        return isDriverBone;
    }
}
