/*
 * A part that carries riders: it creates a mount armor stand through the platform utilities, hands
 * passenger and health calls to it, and moves it to the bone's world location each tick.
 */
package com.peldalio.modelengine.model.part;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.armorstand.IMount;
import com.peldalio.modelengine.api.model.armorstand.WrapperArmorStand;
import com.peldalio.modelengine.api.model.mount.MountablePart;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class MEMountEntity extends MEBasePartEntity implements MountablePart {

    private IMount mount;
    private WrapperArmorStand stand;

    public MEMountEntity(BlueprintBone bone) {
        super(bone);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Spawned at the entity's location plus the rest offset, not the computed global position;
        // the same object serves as IMount for riders and as WrapperArmorStand for display.
        mount = ModelEngineAPI.api.getNMSUtils().createMountArmorStand(
                entity.getEntity().getLocation().add(defaultPosition),
                this, model.getAnimationMode()
        );
        stand = (WrapperArmorStand) mount;
    }

    @Override
    public void clearModel() {
        stand.despawn(null);
    }

    @Override
    public void showModel(Player player) {
        stand.spawn(player);
    }

    @Override
    public void hideModel(Player player) {
        stand.despawn(player);
    }

    @Override
    public void updatePart() {
        super.updatePart();
        // The stand gets the full pose, cloned before worldPosition is reset to the body yaw and
        // zero pitch, which is what child parts then read from this part.
        Location loc = worldPosition.clone();
        worldPosition.setYaw((float) Math.toDegrees(model.getBodyAngle()));
        worldPosition.setPitch(0);
        stand.setPosition(loc);
    }

    @Override
    public void addPassenger(Entity entity, boolean isDriver) {
        mount.addPassenger(entity, isDriver);
    }

    @Override
    public void removePassenger(Entity entity, boolean isDriver) {
        mount.removePassenger(entity, isDriver);
    }

    @Override
    public void updateHealth() {
        mount.updateHealth();
    }

    @Override
    public boolean hasPassenger(Entity entity) {
        // Membership relies on the passenger list's contains, so it follows the entities' equals.
        return mount.getPassengers().contains(entity);
    }

    @Override
    public boolean hasPassengers() {
        return !mount.getPassengers().isEmpty();
    }

    @Override
    public List<Entity> getPassengers() {
        return mount.getPassengers();
    }
}
