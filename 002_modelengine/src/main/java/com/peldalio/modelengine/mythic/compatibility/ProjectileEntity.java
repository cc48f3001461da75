/*
 * Wraps a Mythic projectile tracker as a model engine base entity so that a model can be attached
 * to a projectile. Position and world are read from the tracker's current location on every call,
 * and head, body and pitch angles are derived from its current velocity. The constructor registers
 * the instance in the Mythic support tracker registry under its tracker, and isDead removes that
 * entry once the tracker is cancelled. A constructor flag sets where identity and range tracking
 * come from: either a dummy range entity, or a counter-issued id with a manual range manager.
 */
package com.peldalio.modelengine.mythic.compatibility;

import com.google.common.collect.ImmutableList;
import com.peldalio.modelengine.ModelEngine;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.IModel;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;
import com.peldalio.modelengine.api.nms.entity.impl.DefaultBodyRotationController;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyLookController;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyMoveController;
import com.peldalio.modelengine.api.nms.entity.impl.ManualRangeManager;
import com.peldalio.modelengine.api.nms.entity.wrapper.BodyRotationController;
import com.peldalio.modelengine.api.nms.entity.wrapper.LookController;
import com.peldalio.modelengine.api.nms.entity.wrapper.MoveController;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.nms.world.IDamageSource;
import com.peldalio.modelengine.api.utils.math.TMath;

import io.lumine.mythic.api.adapters.AbstractVector;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.core.skills.projectiles.Projectile.ProjectileTracker;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class ProjectileEntity implements BaseEntity<ProjectileTracker> {

    private final ProjectileTracker original;

    /**
     * Null unless the constructor was asked for a dummy, and whether it is set decides which kind
     * of range manager wrapRangeManager builds.
     */
    private DummyRangeEntity dummyRange;
    private RangeManager rangeManager;
    private final int entityId;
    private final UUID uniqueId;

    /**
     * With a dummy, the id and UUID are copied from the dummy's Bukkit entity, so this entity
     * reports the same identity as the dummy. Otherwise a fresh id is drawn from the handler's
     * shared counter and paired with a random UUID.
     */
    public ProjectileEntity(ProjectileTracker original, boolean useDummy) {
        this.original = original;
        if(useDummy) {
            dummyRange = ModelEngineAPI.getEntityHandler().createDummyRangeEntity(this);
            entityId = dummyRange.getBukkit().getEntityId();
            uniqueId = dummyRange.getBukkit().getUniqueId();
        } else {
            entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
            uniqueId = UUID.randomUUID();
        }
        // Registered under its own tracker, and isDead is the place where this entry is removed
        // again.
        ModelEngine.core.getMythicSupport().getTrackers().put(original, this);
    }

    @Override
    public MoveController wrapMoveControl() {
        return new EmptyMoveController();
    }

    @Override
    public LookController wrapLookControl() {
        return new EmptyLookController();
    }

    @Override
    public BodyRotationController wrapBodyRotationControl() {
        return new DefaultBodyRotationController(this);
    }

    @Override
    public void wrapNavigation() {

    }

    @Override
    public RangeManager wrapRangeManager(IModel model) {
        // Cached after the first call, so any model passed to later calls is ignored.
        if(rangeManager != null) {
            return rangeManager;
        }

        // Without a dummy, the manager is a manual one bound to this entity and model; with a
        // dummy, the entity handler wraps the dummy's Bukkit entity instead.
        rangeManager = dummyRange == null ? new ManualRangeManager(this, model) :
                ModelEngineAPI.getEntityHandler().wrapRangeManager(dummyRange.getBukkit());
        return rangeManager;
    }

    @Override
    public boolean onHurt(IDamageSource damageSource, float damage) {
        return false;
    }

    @Override
    public void onInteract(Player player, EquipmentSlot hand) {

    }

    @Override
    public void setHitbox(Hitbox hitbox) {

    }

    @Override
    public Hitbox getHitbox() {
        // No hitbox is kept, and setHitbox discards its argument.
        return null;
    }

    @Override
    public void setStepHeight(double stepHeight) {

    }

    @Override
    public Double getStepHeight() {
        return null;
    }

    @Override
    public void setCollidableToLiving(LivingEntity living, boolean flag) {

    }

    @Override
    public void broadcastSpawnPacket() {

    }

    @Override
    public void broadcastDespawnPacket() {
        // Despawn is sent through the entity handler, while broadcastSpawnPacket sends nothing.
        ModelEngineAPI.getEntityHandler().broadcastDespawnPacket(this, false);
    }

    @Override
    public Location getLocation() {
        return BukkitAdapter.adapt(original.getCurrentLocation());
    }

    @Override
    public World getWorld() {
        return BukkitAdapter.adapt(original.getCurrentLocation().getWorld());
    }

    @Override
    public boolean isDead() {
        // Checking for death has a side effect: a cancelled tracker is dropped from the registry
        // here, and an active one simply reports false.
        if(original.getCancelled()) {
            ModelEngine.core.getMythicSupport().getTrackers().remove(original);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isGlowing() {
        return false;
    }

    @Override
    public boolean isOnGround() {
        return false;
    }

    @Override
    public boolean isMoving() {
        AbstractVector vel = original.getCurrentVelocity();
        // Comparing the squared length avoids a square root, and this cutoff matches a speed of
        // about 0.0032; a null velocity counts as not moving.
        return vel != null && vel.lengthSquared() > 0.00001;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {

    }

    @Override
    public float getYHeadRot() {
        AbstractVector vel = original.getCurrentVelocity();
        if(vel == null) {
            return 0;
        }
        // Yaw comes from the horizontal direction through an approximate atan2: velocity (0, 0, 1)
        // gives 0 degrees, and (1, 0, 0) gives atan2(-1, 0), about -90 degrees.
        return (float) Math.toDegrees(TMath.fastAtan2(-vel.getX(), vel.getZ()));
    }

    @Override
    public float getXHeadRot() {
        AbstractVector vel = original.getCurrentVelocity();
        if(vel == null) {
            return 0;
        }
        // Pitch is minus the elevation angle, so rising is negative: (1, 1, 0) gives hMag 1 and
        // about -45 degrees, and straight up gives -90.
        double hMag = TMath.fastLength(vel.getX(), 0, vel.getZ());
        return (float) Math.toDegrees(-TMath.fastAtan2(vel.getY(), hMag));
    }

    @Override
    public void setYBodyRot(float yBodyRot) {

    }

    @Override
    public float getYBodyRot() {
        // Body yaw always equals the velocity-derived head yaw, since setYBodyRot ignores its
        // input.
        return getYHeadRot();
    }

    @Override
    public List<Entity> getPassengers() {
        return ImmutableList.of();
    }

    @Override
    public ProjectileTracker getOriginal() {
        return original;
    }

    public DummyRangeEntity getDummyRange() {
        return dummyRange;
    }

    public RangeManager getRangeManager() {
        return rangeManager;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }
}
