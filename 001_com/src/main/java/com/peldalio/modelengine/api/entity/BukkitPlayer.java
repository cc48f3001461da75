/*
 * Adapts a Bukkit Player to BaseEntity. Unlike BukkitEntity, it returns empty move and look
 * controllers and leaves navigation alone, so no movement or look control is installed. Body
 * rotation uses a DefaultBodyRotationController in player mode. Hitbox, step height, range manager
 * and packet calls go to the entity handler as in BukkitEntity. The same lazily set fields read
 * null until their setter or wrap method has run.
 */
package com.peldalio.modelengine.api.entity;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.IModel;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.impl.DefaultBodyRotationController;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyLookController;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyMoveController;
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
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class BukkitPlayer implements BaseEntity<Player> {
    /**
     * The wrapped player, fixed at construction; every query and handler call targets it.
     */
    private final Player original;

    private RangeManager rangeManager;
    /**
     * Boxed so that null can mean no step height has been set through this wrapper.
     */
    private Double stepHeight;
    private Hitbox hitbox;
    private ModelHitbox modelHitbox;

    public BukkitPlayer(@NotNull Player player) {
        original = player;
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
        // Head and body turn limits are both 75 and player mode is on; unlike BukkitEntity, the
        // handler is not asked for a controller.
        DefaultBodyRotationController controller = new DefaultBodyRotationController(this);
        controller.setMaxHeadAngle(75);
        controller.setMaxBodyAngle(75);
        controller.setPlayerMode(true);
        return controller;
    }

    @Override
    public void wrapNavigation() {
    }

    @Override
    public RangeManager wrapRangeManager(IModel model) {
        // The first range manager made is cached and reused; the model argument is not consulted.
        if (rangeManager != null) {
            return rangeManager;
        }
        rangeManager = ModelEngineAPI.getEntityHandler().wrapRangeManager(original);
        return rangeManager;
    }

    @Override
    public boolean onHurt(IDamageSource damageSource, float amount) {
        return ModelEngineAPI.getEntityHandler().hurt(original, damageSource, amount);
    }

    /**
     * Interactions with the player are ignored.
     */
    @Override
    public void onInteract(Player player, EquipmentSlot hand) {
    }

    @Override
    public void setHitbox(Hitbox hitbox) {
        if (hitbox == null) {
            // A null hitbox is derived from width, height, width again and the player's eye
            // height; no half-height fallback is needed because a Player is always living.
            hitbox = new Hitbox(original.getWidth(),
                    original.getHeight(),
                    original.getWidth(),
                    original.getEyeHeight());
        }
        // The field keeps a clone, while the handler receives the given instance.
        this.hitbox = hitbox.clone();
        ModelEngineAPI.getEntityHandler().setHitbox(original, hitbox);

        // Created on the first call only and refreshed on every call, so getModelHitbox stays null
        // until setHitbox runs.
        if (modelHitbox == null) {
            modelHitbox = ModelEngineAPI.getEntityHandler().createModelHitbox(this);
        }
        getModelHitbox().refresh();
    }

    @Override
    public void setStepHeight(double height) {
        // Recorded here because getStepHeight reads this field, not the player.
        stepHeight = height;
        ModelEngineAPI.getEntityHandler().setStepHeight(original, height);
    }

    @Override
    public void setCollidableToLiving(LivingEntity living, boolean collidable) {
        // The exemption set holds this player's UUID only while collidable is false.
        if (collidable) {
            living.getCollidableExemptions().remove(original.getUniqueId());
        } else {
            living.getCollidableExemptions().add(original.getUniqueId());
        }
    }

    @Override
    public void broadcastSpawnPacket() {
        // Passes true as the second argument, where BukkitEntity passes false; the despawn call
        // below does the same.
        ModelEngineAPI.getEntityHandler().broadcastSpawnPacket(this, true);
    }

    @Override
    public void broadcastDespawnPacket() {
        ModelEngineAPI.getEntityHandler().broadcastDespawnPacket(this, true);
    }

    @Override
    public int getEntityId() {
        return original.getEntityId();
    }

    @Override
    public UUID getUniqueId() {
        return original.getUniqueId();
    }

    @Override
    public Location getLocation() {
        return original.getLocation();
    }

    @Override
    public World getWorld() {
        return original.getWorld();
    }

    @Override
    public boolean isDead() {
        return original.isDead();
    }

    @Override
    public boolean isGlowing() {
        return original.isGlowing();
    }

    @Override
    public boolean isOnGround() {
        return original.isOnGround();
    }

    @Override
    public boolean isMoving() {
        // Asks the handler directly, without the dead check BukkitEntity makes first.
        return ModelEngineAPI.getEntityHandler().isMoving(original);
    }

    @Override
    public void setYHeadRot(float yaw) {
        ModelEngineAPI.getEntityHandler().setYHeadRot(original, yaw);
    }

    @Override
    public float getYHeadRot() {
        return ModelEngineAPI.getEntityHandler().getYHeadRot(original);
    }

    @Override
    public float getXHeadRot() {
        return ModelEngineAPI.getEntityHandler().getXHeadRot(original);
    }

    @Override
    public void setYBodyRot(float yaw) {
        ModelEngineAPI.getEntityHandler().setYBodyRot(original, yaw);
    }

    @Override
    public float getYBodyRot() {
        return ModelEngineAPI.getEntityHandler().getYBodyRot(original);
    }

    @Override
    public List<Entity> getPassengers() {
        return original.getPassengers();
    }

    @Override
    public ItemStack getItemInSlot(EquipmentSlot slot) {
        // Player is always a LivingEntity, so no type check is needed; missing equipment still
        // yields null.
        EntityEquipment equipment = original.getEquipment();
        if (equipment == null) {
            return null;
        }
        return equipment.getItem(slot);
    }

    @Override
    public Player getOriginal() {
        return original;
    }

    @Override
    public RangeManager getRangeManager() {
        return rangeManager;
    }

    @Override
    public Double getStepHeight() {
        return stepHeight;
    }

    @Override
    public Hitbox getHitbox() {
        return hitbox;
    }

    @Override
    public ModelHitbox getModelHitbox() {
        return modelHitbox;
    }
}
