package com.peldalio.modelengine.api.mount;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.command.annotations.CommandAccessible;
import com.peldalio.modelengine.api.command.annotations.CommandAttribute;
import com.peldalio.modelengine.api.events.ModelDismountEvent;
import com.peldalio.modelengine.api.events.ModelMountEvent;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.bone.Mountable;
import com.peldalio.modelengine.api.mount.controller.MountController;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the single driver and the passengers of one modeled entity. Every rider is also
 * registered as a mount pair through ModelEngineAPI, and that global registration is what stops an
 * entity from riding two models at once.
 */
@CommandAccessible
public class MountManager {

    private final ModeledEntity model;

    private boolean canSteer = true;
    private boolean canRide = true;

    private Entity driver = null;
    private Mountable driverBone;
    private MountController driverController;

    /**
     * Passengers are keyed by entity and controllers by UUID. removePassengerReference is the one
     * place that removes from both, which keeps the two maps in step.
     */
    private final Map<Entity, Mountable> passengers = Maps.newConcurrentMap();
    private final Map<UUID, MountController> controllers = Maps.newConcurrentMap();
    /**
     * UUIDs whose damage to this mount is nullified. Every passenger-removal path takes the UUID
     * back out.
     */
    private final Set<UUID> nullifyDamage = Sets.newConcurrentHashSet();

    public MountManager(ModeledEntity model) {
        this.model = model;
    }

    @CommandAttribute(tag = "steer", hints = { "[B]flag" })
    public void setCanSteer(boolean canSteer) {
        this.canSteer = canSteer;
    }

    @CommandAttribute(tag = "ride", hints = { "[B]flag" })
    public void setCanRide(boolean canRide) {
        this.canRide = canRide;
    }

    /**
     * Set the model bone as the driver seat of the entity.
     * If the bone isn't a driver bone, then this step will do nothing.
     * @param mountBone the mountable bone.
     */
    public void setDriverBone(Mountable mountBone) {
        // A bone that is not a driver bone is ignored silently, and the previous driver bone stays
        // in place.
        if (mountBone.isDriverBone())
            this.driverBone = mountBone;
    }

    /**
     * Put an entity onto a driver seat.
     * If there are already entities sitting on this seat previously, they will be kicked.
     * User must call {@link MountManager#setDriverBone} before this to actually ride the mount.
     * @param entity the entity you are putting onto the seat.
     * @param controller regulate the entity's movement.
     */
    @CommandAttribute(tag = "drive", hints = { "[P]driver", "[C]controller" })
    public void setDriver(@NotNull Entity entity, MountController controller) throws IllegalStateException {
        // If steering is off or no driver bone is set, the call does nothing: no exception is
        // thrown and the controller is left untouched.
        if (canSteer && driverBone != null) {
            // The check is global, so an entity already on this same model is rejected as well. It
            // runs before any event fires.
            if (ModelEngineAPI.getMountPair(entity.getUniqueId()) != null)
                throw new IllegalStateException("Please dismount the rider before mounting it onto a different model.");

            ModelMountEvent event = new ModelMountEvent(model, entity, true, driverBone);
            ModelEngineAPI.callEvent(event);
            if (event.isCancelled())
                return;

            // The current driver is removed only after the mount event has passed. removeDriver
            // fires its own dismount event.
            if (driver != null) {
                removeDriver();
                if (driver != null)
                    return;
            }

            // Fields and controller are set up before registerPair, so the registered controller
            // already knows its entity and seat.
            driver = entity;
            controller.setEntity(entity);
            controller.setMountable(driverBone);
            driverController = controller;

            registerPair(entity, controller);
            driverBone.mountRiders(entity);
            setCollidable(entity, false);
        }
    }

    @CommandAttribute(tag = "remove_driver")
    public void removeDriver() {
        // Nothing happens without both a driver and a driver bone, and no event fires.
        if (driver == null || driverBone == null) return;

        ModelDismountEvent event = new ModelDismountEvent(model, driver, true, driverBone);
        ModelEngineAPI.callEvent(event);
        if (event.isCancelled())
            return;

        // If the event is cancelled, all of these steps are skipped and the driver stays fully
        // mounted.
        driverBone.dismountRider(driver);
        setCollidable(driver, true);
        unregisterPair(driver);
        driverController = null;
        driver = null;
    }

    /**
     * Check whether the model is being controlled.
     */
    public boolean isControlled() {
        // Only the driver counts here. Passengers alone never make this true.
        return driver != null;
    }



    /**
     * Put an entity onto a passenger seat.
     * If there are already entities sitting on this seat previously, they will be added to a list.
     * @param modelId the active model ID.
     * @param boneId the bone ID.
     * @param entity the entity you are putting onto the seat.
     * @param controller regulate the entity's movement.
     */
    @CommandAttribute(tag = "sit", hints = { "[S]modelId", "[S]seatId", "[P]passenger", "[C]controller" })
    public void addPassengerToSeat(String modelId, String boneId, Entity entity, MountController controller) throws IllegalStateException {
        // With riding disabled, the call returns silently, even before the already-mounted check.
        if (!canRide) return;

        if (ModelEngineAPI.getMountPair(entity.getUniqueId()) != null)
            throw new IllegalStateException("Please dismount the rider before mounting it onto a different model.");

        Mountable seat = getMountable(modelId, boneId);
        // An unknown model or bone returns silently, and so does a driver bone. Driver seats are
        // filled only through setDriver.
        if (seat == null || seat.isDriverBone()) return;

        ModelMountEvent event = new ModelMountEvent(model, entity, false, seat);
        ModelEngineAPI.callEvent(event);
        if (event.isCancelled())
            return;

        seat.mountRiders(entity);
        passengers.put(entity, seat);
        controller.setEntity(entity);
        controller.setMountable(seat);
        controllers.put(entity.getUniqueId(), controller);

        registerPair(entity, controller);
        setCollidable(entity, false);
    }

    public void removePassenger(Entity entity) {
        Mountable seat = passengers.get(entity);
        if (seat == null) return;

        ModelDismountEvent event = new ModelDismountEvent(model, entity, false, seat);
        ModelEngineAPI.callEvent(event);
        if (event.isCancelled())
            return;

        seat.dismountRider(entity);
        removePassengerReference(entity);
        unregisterPair(entity);
        // A dismounted passenger can damage the mount again.
        setCanDamageMount(entity.getUniqueId(), true);
        setCollidable(entity, true);
    }

    public void removePassengers(Entity... entities) {
        for (Entity entity : entities)
            removePassenger(entity);
    }

    public void removePassengersOnSeat(String modelId, String seatId, Entity... entities) {
        Mountable seat = getMountable(modelId, seatId);
        if (seat == null) return;

        // Entities that are not on this seat are skipped without firing an event.
        Set<Entity> riders = seat.getRiders();
        for (Entity entity : entities) {
            if (riders.contains(entity)) {
                ModelDismountEvent event = new ModelDismountEvent(model, entity, false, seat);
                ModelEngineAPI.callEvent(event);
                if (event.isCancelled())
                    continue;

                seat.dismountRider(entity);
                removePassengerReference(entity);
                unregisterPair(entity);
                setCanDamageMount(entity.getUniqueId(), true);
                setCollidable(entity, true);
            }
        }
    }

    public void clearPassengersOnSeat(String modelId, String seatId) {
        Mountable seat = getMountable(modelId, seatId);
        if (seat == null) return;

        // Riders are dismounted one by one from a copy, so the set being iterated is not modified
        // mid-loop.
        for (Entity entity : ImmutableSet.copyOf(seat.getRiders())) {
            ModelDismountEvent event = new ModelDismountEvent(model, entity, false, seat);
            ModelEngineAPI.callEvent(event);
            if (event.isCancelled())
                continue;

            seat.dismountRider(entity);
            removePassengerReference(entity);
            unregisterPair(entity);
            setCanDamageMount(entity.getUniqueId(), true);
            setCollidable(entity, true);
        }
    }

    @CommandAttribute(tag = "dismount_all")
    public void dismountAll() {
        removeDriver();
        dismountAllPassengers();
    }

    @CommandAttribute(tag = "dismount_all_passengers")
    public void dismountAllPassengers() {
        // Several passengers can share a seat, so the values are collected into a set and each
        // seat is cleared once. No dismount events fire, and the driver is left alone.
        Set<Mountable> seatSet = Sets.newConcurrentHashSet();
        seatSet.addAll(passengers.values());
        seatSet.forEach(Mountable::clearRiders);
        // Unregistering happens before the maps are cleared, because the keys are needed for it.
        passengers.keySet().forEach(entity -> {
            unregisterPair(entity);
            setCanDamageMount(entity.getUniqueId(), true);
            setCollidable(entity, true);
        });
        passengers.clear();
        controllers.clear();
    }

    /**
     * Remove the specified rider, won't do anything if the entity isn't in the seat.
     * @param entities the entities to be removed.
     */
    public void removeRiders(Entity... entities) {
        for (Entity entity : entities) {
            // The driver is matched by identity. Any entity that is not riding falls through to
            // removePassenger, which ignores it.
            if (entity == driver) removeDriver();
            else removePassenger(entity);
        }
    }

    /**
     * Check if the provided entity is riding this model.
     * @param entity the entity being checked.
     */
    public boolean hasRider(Entity entity) {
        return driver == entity || passengers.containsKey(entity);
    }

    /**
     * Mark whether the entity can damage the ridden model.
     * @param uuid the UUID of the entity.
     * @param canDamage whether the entity can damage the model or not.
     */
    public void setCanDamageMount(UUID uuid, boolean canDamage) {
        if (canDamage)
            nullifyDamage.remove(uuid);
        else
            nullifyDamage.add(uuid);
    }

    /**
     * Check if the damage taken from the specified entity is nullified.
     * @param uuid the UUID of the entity being checked.
     * @return true if the damage will be nullified.
     */
    public boolean isDamageNullified(UUID uuid) {
        return nullifyDamage.contains(uuid);
    }

    /**
     * Get a list of all entities mounting on a specific seat.
     * @param modelId the active model ID.
     * @param boneId the bone ID that corresponds with the seat.
     * @return a set of passengers on the seat.
     */
    public Set<Entity> getPassengersOnSeat(String modelId, String boneId) {
        Mountable seat = getMountable(modelId, boneId);
        return seat == null ? ImmutableSet.of() : seat.getRiders();
    }

    /**
     * Check whether the model has any passengers.
     * This method will only check for passengers and does not check for driver.
     * @return true if there are passengers on the model.
     */
    public boolean hasPassengers() {
        return !passengers.isEmpty();
    }

    /**
     * Get all entities that are riding this model.
     * This does not include the driver.
     */
    public Map<Entity, Mountable> getPassengers() {
        // Returns a snapshot, so later mounts and dismounts are not reflected in it.
        return ImmutableMap.copyOf(passengers);
    }

    /**
     * Get which bone the passenger is sitting on.
     * This will also return the driver bone.
     * @param entity the passenger or driver.
     * @return the mount bone that this entity is sitting on.
     */
    public @Nullable Mountable getMountedBone(Entity entity) {
        return driver == entity ? driverBone : passengers.get(entity);
    }

    /**
     * Get which bone the passenger is sitting on.
     * This will also return the driver bone.
     * @param uuid the UUID of the passenger or driver.
     * @return the mount bone that this entity is sitting on.
     */
    public @Nullable Mountable getMountedBone(UUID uuid) {
        // For passengers, the seat is found through the controller registered under the UUID, not
        // through the passengers map.
        return driver != null && driver.getUniqueId().equals(uuid) ? driverBone : Optional.ofNullable(controllers.get(uuid)).map(MountController::getMountable).orElse(null);
    }

    public MountController getController(UUID uuid) {
        return controllers.get(uuid);
    }

    protected void registerPair(Entity entity, MountController controller) {
        ModelEngineAPI.registerMountedPair(entity, model, controller);
    }

    protected void unregisterPair(Entity entity) {
        ModelEngineAPI.unregisterMountedPair(entity.getUniqueId());
    }

    protected void setCollidable(Entity entity, boolean collidable) {
        // Collision is only changed for living entities. Other entities pass through unchanged.
        if (entity instanceof LivingEntity living)
            model.getBase().setCollidableToLiving(living, collidable);
    }

    protected void removePassengerReference(Entity entity) {
        passengers.remove(entity);
        controllers.remove(entity.getUniqueId());
    }

    protected @Nullable Mountable getMountable(String modelId, String boneId) {
        ActiveModel active = model.getModel(modelId);
        if (active == null) return null;
        // Null if the bone id is absent. A bone that is not a Mountable throws ClassCastException.
        return (Mountable) active.getMountHandler().getBones().get(boneId);
    }

    public ModeledEntity getModel() {
        return model;
    }

    public boolean isCanSteer() {
        return canSteer;
    }

    public boolean isCanRide() {
        return canRide;
    }

    public Entity getDriver() {
        return driver;
    }

    public Mountable getDriverBone() {
        return driverBone;
    }

    public MountController getDriverController() {
        return driverController;
    }
}
