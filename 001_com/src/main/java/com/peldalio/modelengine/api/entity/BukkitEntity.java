/*
 * Adapts a Bukkit Entity to BaseEntity, mostly by passing the wrapped entity to the entity handler
 * from ModelEngineAPI. It also keeps a little state of its own: the range manager, the step height
 * and hitbox last set, and a model hitbox created on first use. Those getters return null until
 * the matching wrap or set method has run. Because of that, wrapRangeManager, setStepHeight and
 * setHitbox must be called before their values are read.
 */
package com.peldalio.modelengine.api.entity;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.IModel;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.impl.DefaultBodyRotationController;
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

public class BukkitEntity implements BaseEntity<Entity> {
    /**
     * The wrapped entity, fixed at construction; every query and handler call targets it.
     */
    private final Entity original;

    private RangeManager rangeManager;
    /**
     * Boxed so that null can mean no step height has been set through this wrapper.
     */
    private Double stepHeight;
    private Hitbox hitbox;
    private ModelHitbox modelHitbox;

    public BukkitEntity(@NotNull Entity entity) {
        original = entity;
    }

    @Override
    public MoveController wrapMoveControl() {
        return ModelEngineAPI.getEntityHandler().wrapMoveControl(original);
    }

    @Override
    public LookController wrapLookControl() {
        return ModelEngineAPI.getEntityHandler().wrapLookControl(original);
    }

    @Override
    public BodyRotationController wrapBodyRotationControl() {
        // Falls back to a DefaultBodyRotationController driven through this wrapper when the
        // handler returns null for this entity.
        BodyRotationController wrapper = ModelEngineAPI.getEntityHandler().wrapBodyRotationControl(original);
        if (wrapper == null) {
            wrapper = new DefaultBodyRotationController(this);
        }
        return wrapper;
    }

    @Override
    public void wrapNavigation() {
        ModelEngineAPI.getEntityHandler().wrapNavigation(original);
    }

    @Override
    public RangeManager wrapRangeManager(IModel model) {
        // The first range manager made is cached and returned on every later call; the model
        // argument is not consulted.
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

    @Override
    public void onInteract(Player player, EquipmentSlot hand) {

    }

    @Override
    public void setHitbox(Hitbox hitbox) {
        // A null hitbox is derived from the entity: width, height, width again, then eye height
        // for living entities or half the height otherwise, so a non-living entity 1.0 tall gets
        // 0.5.
        if (hitbox == null) {
            hitbox = new Hitbox(original.getWidth(),
                    original.getHeight(),
                    original.getWidth(),
                    original instanceof LivingEntity
                            ? ((LivingEntity) original).getEyeHeight()
                            : original.getHeight() * .5);
        }
        // The field keeps a clone, while the handler receives the given instance.
        this.hitbox = hitbox.clone();
        ModelEngineAPI.getEntityHandler().setHitbox(original, hitbox);

        // The model hitbox is created on the first call only but refreshed on every call, so it
        // follows the latest hitbox.
        if (modelHitbox == null) {
            modelHitbox = ModelEngineAPI.getEntityHandler().createModelHitbox(this);
        }
        getModelHitbox().refresh();
    }

    @Override
    public void setStepHeight(double height) {
        // Recorded here because getStepHeight reads this field, not the entity.
        stepHeight = height;
        ModelEngineAPI.getEntityHandler().setStepHeight(original, height);
    }

    @Override
    public void setCollidableToLiving(LivingEntity living, boolean collidable) {
        // The living entity's collidable exemptions hold this entity's UUID only while collidable
        // is false; true removes it and false adds it.
        if (collidable) {
            living.getCollidableExemptions().remove(original.getUniqueId());
        } else {
            living.getCollidableExemptions().add(original.getUniqueId());
        }
    }

    @Override
    public void broadcastSpawnPacket() {
        // Passes false as the second argument, where BukkitPlayer passes true; the despawn call
        // below does the same.
        ModelEngineAPI.getEntityHandler().broadcastSpawnPacket(this, false);
    }

    @Override
    public void broadcastDespawnPacket() {
        ModelEngineAPI.getEntityHandler().broadcastDespawnPacket(this, false);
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
        // A dead entity reports not moving without consulting the handler.
        return !isDead() && ModelEngineAPI.getEntityHandler().isMoving(original);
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
        // Only living entities carry equipment; other entities, and living ones with no equipment,
        // yield null.
        if (original instanceof LivingEntity e) {
            EntityEquipment equipment = e.getEquipment();
            if (equipment == null) {
                return null;
            }
            return equipment.getItem(slot);
        }
        return null;
    }

    @Override
    public Entity getOriginal() {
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
