/*
 * A server-side hitbox entity that follows a model part. It takes the place on the next tick;
 * with a rotation it becomes an oriented box. Entities bound to it take its hits and clicks too,
 * and passPercentage sets the share of damage and clicks the model's own entity gets (0 or less:
 * none).
 */
package com.peldalio.modelengine.api.model.armorstand;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.EulerAngle;

public interface IHitbox {

    void setPosition(Location location);

    void setPosition(Location location, EulerAngle rotation);

    void bindEntity(LivingEntity... entities);

    void unbindEntity(LivingEntity... entities);

    void passPercentage(float value);

    UUID getUniqueID();
}
