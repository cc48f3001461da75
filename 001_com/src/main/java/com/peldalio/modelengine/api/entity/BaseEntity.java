/*
 * Sets out what a model-backed entity wrapper must provide, generic over the wrapped object that
 * getOriginal returns. Implementations install their own move, look, body-rotation and navigation
 * controllers and a range manager built for a given model. They also handle hurt and interact
 * callbacks, the hitbox and step height, spawn and despawn packet broadcasts, and reads or writes
 * of position, rotation, state, passengers and equipment. Only isNpc has a body here.
 */
package com.peldalio.modelengine.api.entity;

import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.IModel;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.wrapper.BodyRotationController;
import com.peldalio.modelengine.api.nms.entity.wrapper.LookController;
import com.peldalio.modelengine.api.nms.entity.wrapper.MoveController;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.nms.world.IDamageSource;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public interface BaseEntity<T> {

    T getOriginal();

    MoveController wrapMoveControl();

    LookController wrapLookControl();

    BodyRotationController wrapBodyRotationControl();

    void wrapNavigation();

    /**
     * Takes the model to build a manager for, while getRangeManager takes no argument.
     */
    RangeManager wrapRangeManager(IModel model);
    RangeManager getRangeManager();

    /**
     * Gives back a boolean result for the hit; the interface does not fix what true means.
     */
    boolean onHurt(IDamageSource source, float damage);

    void onInteract(Player player, EquipmentSlot slot);

    /**
     * Set the hitbox of this entity.
     *
     * @param hitbox The Hitbox object
     */
    void setHitbox(Hitbox hitbox);
    Hitbox getHitbox();
    ModelHitbox getModelHitbox();

    void setStepHeight(double height);
    /**
     * Returns a boxed Double, unlike the primitive setter, so callers must allow for null before
     * unboxing it.
     */
    Double getStepHeight();

    void setCollidableToLiving(LivingEntity living, boolean remove);

    /**
     * Neither broadcast method takes a recipient, so the implementation decides who receives the
     * packets.
     */
    void broadcastSpawnPacket();

    void broadcastDespawnPacket();

    int getEntityId();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean isDead();

    boolean isGlowing();

    boolean isOnGround();

    boolean isMoving();

    /**
     * Yaw can be both set and read for the head and for the body, but head pitch through
     * getXHeadRot can only be read.
     */
    void setYHeadRot(float rot);

    float getYHeadRot();

    float getXHeadRot();

    void setYBodyRot(float rot);

    float getYBodyRot();

    List<Entity> getPassengers();

    ItemStack getItemInSlot(EquipmentSlot slot);

    /**
     * Reports false unless an implementation overrides it.
     */
    default boolean isNpc() {
        return false;
    }
}
