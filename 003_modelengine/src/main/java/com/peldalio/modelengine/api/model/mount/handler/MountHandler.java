/*
 * Tracks who rides a modeled entity. There is one optional driver seated on driverSeat and any
 * number of passengers, each on a MountablePart keyed by bone id. Every rider gets a
 * MountController kept in controllers and is registered with the API's mount manager. Living
 * riders have collision turned off while seated and back on when they leave. setControllers must
 * run before a player becomes driver, because setDriver switches the move and look controllers
 * into controlled mode.
 */
package com.peldalio.modelengine.api.model.mount.handler;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.mount.MountablePart;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.nms.WrapperLookController;
import com.peldalio.modelengine.api.nms.WrapperMoveController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class MountHandler implements IMountHandler {

    private final Map<String, MountablePart> passengers = new HashMap<>();
    /**
     * Entities barred from damaging the mount, filled by setCanDamageMount with flag false. A
     * contains check keeps each entity in the list only once.
     */
    private final List<Entity> disableAttackList = new ArrayList<>();

    private final ModeledEntity model;
    private WrapperLookController lookController;
    private WrapperMoveController moveController;

    private Entity driver = null;
    private MountablePart driverSeat = null;

    private final Map<Entity, MountController> controllers = new HashMap<>();

    private boolean canSteer = false;
    private boolean canCarryPassenger = false;

    public MountHandler(ModeledEntity model) {
        this.model = model;
    }

    @Override
    public void setControllers() {
        // Both wrappers come from the NMS utilities and stay null until this runs, yet setDriver
        // calls setControlled on them.
        lookController = ModelEngineAPI.api.getNMSUtils().overrideLookController(model);
        moveController = ModelEngineAPI.api.getNMSUtils().overrideMoveController(model);
    }

    @Override
    public void setSteerable(boolean flag) {
        this.canSteer = flag;
    }

    @Override
    public void setDriverSeat(MountablePart seat) {
        this.driverSeat = seat;
    }

    @Override
    public void setPassengerSeats(List<MountablePart> parts) {
        // Each part is cast to PartEntity to read its id, so a part of another type throws
        // ClassCastException. A repeated id replaces the earlier seat.
        for (MountablePart part : parts) {
            PartEntity entity = (PartEntity) part;
            passengers.put(entity.getPartId(), part);
        }
    }

    @Override
    public void setCanCarryPassenger(boolean flag) {
        this.canCarryPassenger = flag;
    }

    @Override
    public void addPassenger(String bone, Entity entity) {
        addPassenger(bone, entity, null);
    }

    @Override
    public void addPassenger(String bone, Entity entity, MountController controller) {
        // The call is silently ignored when carrying is off, when the bone has no seat, or when
        // the entity already sits there.
        if (!canCarryPassenger || !passengers.containsKey(bone))
            return;
        MountablePart bonePassengers = passengers.get(bone);
        if (bonePassengers.hasPassenger(entity))
            return;

        // A null controller defaults to the "walking" type from the controller manager.
        if (controller == null)
            controller = ModelEngineAPI.api.getControllerManager().createController("walking");

        controller.setEntity(entity);
        controllers.put(entity, controller);
        bonePassengers.addPassenger(entity, false);
        ModelEngineAPI.api.getMountManager().registerPassengerPair(entity, model);
        if (entity instanceof LivingEntity)
            ((LivingEntity) entity).setCollidable(false);
    }

    @Override
    public void removePassenger(Entity entity) {
        // Stops at the first seat holding the entity. An entity seated nowhere leaves every map
        // and registration untouched.
        for (String key : passengers.keySet()) {
            if (passengers.get(key).hasPassenger(entity)) {
                passengers.get(key).removePassenger(entity, false);
                controllers.remove(entity);
                ModelEngineAPI.api.getMountManager().removePassenger(entity);
                if (entity instanceof LivingEntity)
                    ((LivingEntity) entity).setCollidable(true);
                return;
            }
        }
    }

    @Override
    public void removePassenger(String bone, Entity entity) {
        // Only checks that the bone is a seat. The controller, the mount manager entry and
        // collision are reset whether or not the entity sat on that bone.
        if (!passengers.containsKey(bone))
            return;
        passengers.get(bone).removePassenger(entity, false);
        controllers.remove(entity);
        ModelEngineAPI.api.getMountManager().removePassenger(entity);
        if (entity instanceof LivingEntity)
            ((LivingEntity) entity).setCollidable(true);
    }

    @Override
    public void setDriver(Entity driver) {
        setDriver(driver, null);
    }

    @Override
    public void setDriver(Entity driver, MountController controller) {
        // Both setting and clearing are ignored unless canSteer() holds, meaning steering is on
        // and a driver seat exists.
        if (!canSteer())
            return;

        if (driver == null) {
            if (this.driver != null) {
                driverSeat.removePassenger(this.driver, true);
                controllers.remove(this.driver);
                ModelEngineAPI.api.getMountManager().removeDriver(this.driver);
                // isDriverLiving reads this.driver, so this check has to come before the field is
                // set to null below.
                if (isDriverLiving())
                    ((LivingEntity) this.driver).setCollidable(true);
                moveController.setControlled(false);
                lookController.setControlled(false);
            }
            this.driver = null;
            return;
        }

        // The field is assigned before the checks below because isDriverLiving and isDriverPlayer
        // read it. Only player drivers switch the move and look controllers to controlled mode.
        this.driver = driver;
        driverSeat.addPassenger(this.driver, true);
        ModelEngineAPI.api.getMountManager().registerVehiclePair(driver, model);
        if (isDriverLiving())
            ((LivingEntity) driver).setCollidable(false);
        if (isDriverPlayer()) {
            moveController.setControlled(true);
            lookController.setControlled(true);
        }

        if (controller == null)
            controller = ModelEngineAPI.api.getControllerManager().createController("walking");

        controllers.put(driver, controller);
        controller.setEntity(this.driver);
    }

    @Override
    public void setController(Entity target, MountController controller) {
        // A null controller is stored too, mapping the target to null, and then setEntity is
        // skipped.
        controllers.put(target, controller);
        if (controller != null)
            controller.setEntity(target);
    }

    @Override
    public void dismountAll() {
        if (canSteer() && driver != null)
            setDriver(null);
        dismountAllPassengers();
    }

    @Override
    public void dismountAllPassengers() {
        for (String bone : passengers.keySet()) {
            MountablePart part = passengers.get(bone);
            for (Entity passenger : part.getPassengers())
                removePassenger(bone, passenger);
        }
    }

    @Override
    public void setCanDamageMount(Entity entity, boolean flag) {
        // Flag false blocks the entity by adding it once, and flag true unblocks it by removing
        // it.
        if (!flag) {
            if (!disableAttackList.contains(entity))
                disableAttackList.add(entity);
        } else
            disableAttackList.remove(entity);
    }

    @Override
    public void updateHealth() {
        // The driver seat is refreshed first, and only when one is set, then each passenger seat.
        if (driverSeat != null)
            driverSeat.updateHealth();
        for (MountablePart passenger : getPassengers().values())
            passenger.updateHealth();
    }

    @Override
    public Map<String, MountablePart> getPassengers() {
        // Returns the live field rather than a copy, so changes made by callers alter the seats
        // this handler sees.
        return passengers;
    }

    @Override
    public List<Entity> getPassengersOnBone(String bone) {
        // Returns null for a bone without a seat, which is why hasPassenger(bone, entity) checks
        // hasSeat first.
        if (!passengers.containsKey(bone))
            return null;
        return passengers.get(bone).getPassengers();
    }

    @Override
    public Entity getDriver() {
        return driver;
    }

    @Override
    public boolean canSteer() {
        // Requires both the flag and a driver seat, so setSteerable(true) alone does not enable
        // driving.
        return canSteer && driverSeat != null;
    }

    @Override
    public boolean canRide() {
        // Also false when no passenger seats were set, whatever the carrying flag says.
        return canCarryPassenger && !passengers.isEmpty();
    }

    @Override
    public boolean hasPassenger(Entity entity) {
        for (MountablePart bonePassengers : passengers.values())
            if (bonePassengers.hasPassenger(entity))
                return true;
        return false;
    }

    @Override
    public boolean hasPassenger(String bone, Entity entity) {
        return hasSeat(bone) && getPassengersOnBone(bone).contains(entity);
    }

    @Override
    public boolean hasPassengers(String bone) {
        return hasSeat(bone) && passengers.get(bone).hasPassengers();
    }

    @Override
    public boolean hasPassengers() {
        for (MountablePart bonePassengers : passengers.values())
            if (bonePassengers.hasPassengers())
                return true;
        return false;
    }

    @Override
    public boolean hasSeat(String bone) {
        return passengers.containsKey(bone);
    }

    @Override
    public boolean hasDriver() {
        return driver != null;
    }

    @Override
    public boolean isDriverPlayer() {
        return driver instanceof Player;
    }

    @Override
    public boolean isDriverLiving() {
        return driver instanceof LivingEntity;
    }

    @Override
    public boolean cannotDamageMount(Entity entity) {
        return disableAttackList.contains(entity);
    }

    @Override
    public MountController getController(Entity entity) {
        return controllers.get(entity);
    }
}
