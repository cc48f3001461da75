/*
 * Lets a MythicMobs projectile carry a ModelEngine model by presenting its tracker as a base
 * entity. Position is read live from the tracker, yaw and pitch come from its current velocity,
 * and damage, hitboxes, step height and equipment are stubbed out. Each wrapper registers itself
 * in the Mythic support tracker map when built and removes that entry once isDead sees the tracker
 * cancelled. An optional dummy range entity supplies the id, UUID and range manager.
 */
package com.peldalio.modelengine.mythic.compatibility;

import com.google.common.collect.ImmutableList;
import com.peldalio.modelengine.ModelEngine;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.IModel;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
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
import io.lumine.mythic.core.skills.projectiles.Projectile;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class ProjectileEntity implements BaseEntity<Projectile.ProjectileTracker> {

    private final Projectile.ProjectileTracker original;
    /**
     * Null unless the constructor was asked for a dummy range; wrapRangeManager and getDummyRange
     * rely on that.
     */
    private DummyRangeEntity dummyRange;
    /**
     * Set on the first wrapRangeManager call; getRangeManager returns null until then.
     */
    private RangeManager rangeManager;
    private final int entityId;
    private final UUID uniqueId;

    public ProjectileEntity(Projectile.ProjectileTracker original, boolean hasDummyRange) {
        this.original = original;

        // With a dummy range entity, reuse its id and uuid; otherwise allocate fresh ones
        if (hasDummyRange) {
            dummyRange = ModelEngineAPI.getEntityHandler().createDummyRangeEntity(this);
            entityId = dummyRange.getBukkit().getEntityId();
            uniqueId = dummyRange.getBukkit().getUniqueId();
        }
        else {
            entityId = ModelEngineAPI.getEntityHandler().getEntityCounter().incrementAndGet();
            uniqueId = UUID.randomUUID();
        }

        // Keyed by the tracker, so a second wrapper for the same tracker replaces this entry; only
        // isDead removes it.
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
        // Cached after the first call, so the model passed to later calls is ignored.
        if (rangeManager != null)
            return rangeManager;

        // With a dummy range, the entity handler wraps the dummy's Bukkit entity; otherwise a
        // ManualRangeManager bound to this wrapper and the model is used.
        rangeManager = dummyRange == null ? new ManualRangeManager(this, model) : ModelEngineAPI.getEntityHandler().wrapRangeManager(dummyRange.getBukkit());
        return rangeManager;
    }

    @Override
    public boolean onHurt(IDamageSource damageSource, float amount) {
        // Never reports a hurt, whatever the source or amount.
        return false;
    }

    @Override
    public void onInteract(Player player, EquipmentSlot slot) {
        // no interaction with projectiles
    }

    @Override
    public void setHitbox(Hitbox hitboxData) {

    }

    @Override
    public Hitbox getHitbox() {
        // There is no hitbox, so callers of getHitbox and getModelHitbox must accept null.
        return null;
    }

    @Override
    public ModelHitbox getModelHitbox() {
        return null;
    }

    @Override
    public void setStepHeight(double height) {

    }

    @Override
    public Double getStepHeight() {
        return null;
    }

    @Override
    public void setCollidableToLiving(LivingEntity livingEntity, boolean b) {

    }

    @Override
    public void broadcastSpawnPacket() {
        // nothing to spawn
    }

    @Override
    public void broadcastDespawnPacket() {
        ModelEngineAPI.getEntityHandler().broadcastDespawnPacket(this, false);
    }

    @Override
    public Location getLocation() {
        // Read from the tracker on every call, so the model follows the projectile without a
        // stored position.
        return BukkitAdapter.adapt(original.getCurrentLocation());
    }

    @Override
    public World getWorld() {
        return BukkitAdapter.adapt(original.getCurrentLocation().getWorld());
    }

    @Override
    public boolean isDead() {
        // Checking death also cleans up the tracker map, so a cancelled projectile stops being
        // tracked the first time this is polled; later calls still return true.
        if (original.getCancelled()) {
            ModelEngine.core.getMythicSupport().getTrackers().remove(original);
            return true;
        }
        return false;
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
        AbstractVector vector = original.getCurrentVelocity();
        // The squared-length threshold of 0.00001 means a speed above about 0.0032 counts as
        // moving; a missing velocity counts as still.
        return vector != null && vector.lengthSquared() > 0.00001;
    }

    /**
     * Ignored, because yaw is always recomputed from the velocity.
     */
    @Override
    public void setYHeadRot(float v) {

    }

    @Override
    public float getYHeadRot() {
        AbstractVector vector = original.getCurrentVelocity();
        if (vector == null)
            return 0;

        // Gives yaw in degrees from atan2(-x, z): velocity (0,0,1) gives 0 and (1,0,0) gives about
        // -90; with no velocity, yaw is 0.
        return (float) Math.toDegrees(TMath.fastAtan2(-vector.getX(), vector.getZ()));
    }

    @Override
    public float getXHeadRot() {
        AbstractVector vector = original.getCurrentVelocity();
        if (vector == null)
            return 0;

        // Horizontal magnitude of the velocity, with y passed as 0.
        double zx = TMath.fastLength(vector.getX(), 0, vector.getZ());
        // Negated so rising gives negative pitch: (1,1,0) has horizontal length 1 and gives about
        // -45, and straight up gives about -90.
        return (float) Math.toDegrees(-TMath.fastAtan2(vector.getY(), zx));
    }

    @Override
    public void setYBodyRot(float v) {

    }

    @Override
    public float getYBodyRot() {
        // Body yaw reuses head yaw so the whole model points along the flight direction.
        return getYHeadRot();
    }

    @Override
    public List<Entity> getPassengers() {
        return ImmutableList.of();
    }

    @Override
    public ItemStack getItemInSlot(EquipmentSlot slot) {
        return null;
    }

    @Override
    public Projectile.ProjectileTracker getOriginal() {
        return original;
    }

    public DummyRangeEntity getDummyRange() {
        return dummyRange;
    }

    @Override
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
