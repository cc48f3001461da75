/*
 * Implements the mount handler as a no-op that ignores every change and reports an empty state.
 * Each setter and each mount or dismount call does nothing, and every boolean query returns false.
 * The getters for passengers, bone passengers, driver and controller return null. Code holding
 * this handler can call any method, but must check those object results for null before use.
 */
package com.peldalio.modelengine.api.model.mount.handler;

import com.peldalio.modelengine.api.model.mount.MountablePart;
import com.peldalio.modelengine.api.model.mount.controller.MountController;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;

public class EmptyMountHandler implements IMountHandler {

    @Override
    public void setControllers() {

    }

    @Override
    public void setSteerable(boolean flag) {

    }

    @Override
    public void setDriverSeat(MountablePart seat) {

    }

    @Override
    public void setPassengerSeats(List<MountablePart> parts) {

    }

    @Override
    public void setCanCarryPassenger(boolean flag) {

    }

    @Override
    public void addPassenger(String bone, Entity entity) {

    }

    @Override
    public void addPassenger(String bone, Entity entity, MountController controller) {

    }

    @Override
    public void removePassenger(Entity entity) {

    }

    @Override
    public void removePassenger(String bone, Entity entity) {

    }

    @Override
    public void setDriver(Entity driver) {

    }

    @Override
    public void setDriver(Entity driver, MountController controller) {

    }

    @Override
    public void setController(Entity target, MountController controller) {

    }

    @Override
    public void dismountAll() {

    }

    @Override
    public void dismountAllPassengers() {
    }

    @Override
    public void setCanDamageMount(Entity entity, boolean flag) {

    }

    @Override
    public void updateHealth() {

    }

    /**
     * Returns null rather than an empty map, so iterating the result without a check throws
     * NullPointerException.
     */
    @Override
    public Map<String, MountablePart> getPassengers() {
        return null;
    }

    @Override
    public List<Entity> getPassengersOnBone(String bone) {
        // Null for every bone, including bones that other handlers would treat as seats.
        return null;
    }

    @Override
    public Entity getDriver() {
        return null;
    }

    /**
     * Returning false from both canSteer and canRide reports that nothing can drive or ride this
     * model.
     */
    @Override
    public boolean canSteer() {
        return false;
    }

    @Override
    public boolean canRide() {
        return false;
    }

    @Override
    public boolean hasPassenger(Entity entity) {
        return false;
    }

    @Override
    public boolean hasPassenger(String bone, Entity entity) {
        return false;
    }

    @Override
    public boolean hasPassengers(String bone) {
        return false;
    }

    @Override
    public boolean hasPassengers() {
        return false;
    }

    @Override
    public boolean hasSeat(String bone) {
        return false;
    }

    @Override
    public boolean hasDriver() {
        return false;
    }

    @Override
    public boolean isDriverPlayer() {
        return false;
    }

    @Override
    public boolean isDriverLiving() {
        return false;
    }

    /**
     * False means no entity is blocked from damaging the mount.
     */
    @Override
    public boolean cannotDamageMount(Entity entity) {
        return false;
    }

    /**
     * Null for every entity, so a caller asking for a rider's controller gets none.
     */
    @Override
    public MountController getController(Entity entity) {
        return null;
    }
}
