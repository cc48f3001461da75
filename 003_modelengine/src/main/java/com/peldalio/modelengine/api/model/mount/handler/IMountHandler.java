/*
 * Contract for a model's riding logic. Seats are named by bone id, passengers are added or removed
 * per bone, and at most one driver sits in a separate driver seat, steered through a
 * MountController. In MountHandler the seat and flag setters have to come first, because
 * addPassenger and setDriver quietly return while the matching flag or seat is missing.
 */
package com.peldalio.modelengine.api.model.mount.handler;

import com.peldalio.modelengine.api.model.mount.MountablePart;
import com.peldalio.modelengine.api.model.mount.controller.MountController;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Entity;

public interface IMountHandler {
    /**
     * MountHandler's setDriver uses the look and move controllers that this installs, so in that
     * class it must run before a driver is set or cleared.
     */
    void setControllers();

    void setSteerable(boolean canSteer);

    void setDriverSeat(MountablePart driverSeat);

    void setPassengerSeats(List<MountablePart> parts);

    void setCanCarryPassenger(boolean canCarry);

    void addPassenger(String bone, Entity entity);

    void addPassenger(String bone, Entity entity, MountController controller);

    void removePassenger(Entity entity);

    void removePassenger(String bone, Entity entity);

    void setDriver(Entity driver);

    void setDriver(Entity driver, MountController controller);

    void setController(Entity entity, MountController controller);

    void dismountAll();

    void dismountAllPassengers();

    void setCanDamageMount(Entity entity, boolean canDamage);

    void updateHealth();

    Map<String, MountablePart> getPassengers();

    List<Entity> getPassengersOnBone(String bone);

    Entity getDriver();

    boolean canSteer();

    boolean canRide();

    boolean hasPassenger(Entity entity);

    boolean hasPassenger(String bone, Entity entity);

    boolean hasPassengers(String bone);

    boolean hasPassengers();

    boolean hasSeat(String bone);

    boolean hasDriver();

    boolean isDriverPlayer();

    boolean isDriverLiving();

    boolean cannotDamageMount(Entity entity);

    MountController getController(Entity entity);
}
