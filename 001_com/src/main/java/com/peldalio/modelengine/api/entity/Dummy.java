/*
 * Stands in for a model's base entity without any real game entity behind it: getOriginal returns
 * null, move and look controllers do nothing, and spawn, despawn, step-height and collision calls
 * are empty. Location, rotations, status flags, equipment and passengers live only in fields that
 * callers fill through setters and the mutable collections. Hurt and interact events go to
 * optional callbacks. The model hitbox is built once in the constructor and refreshed by each
 * setHitbox call, and the range manager is cached per model by wrapRangeManager.
 */
package com.peldalio.modelengine.api.entity;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.IModel;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class Dummy implements BaseEntity<Object> {

    /**
     * Cached by wrapRangeManager and kept only while it belongs to the model being wrapped;
     * setRangeManager can also replace it directly.
     */
    private ManualRangeManager rangeManager;

    private final List<Entity> passengers = new ArrayList<>();
    /**
     * Filled by callers through getEquipment; a slot with no entry reads back as null from
     * getItemInSlot.
     */
    private final Map<EquipmentSlot, ItemStack> equipment = new HashMap<>();

    private final int entityId;
    private final UUID uniqueId;
    /**
     * Stays null until setHitbox is called, even though the model hitbox exists from construction.
     */
    private Hitbox hitbox;
    private final ModelHitbox modelHitbox;
    private Location location;
    private boolean isDead;
    private boolean isGlowing;
    private boolean isOnGround;

    private boolean isMoving;
    private float yHeadRot;
    private float xHeadRot;
    private float yBodyRot;

    private BiPredicate<IDamageSource, Float> onHurtCallback;
    private BiConsumer<Player, EquipmentSlot> onInteractCallback;

    public Dummy(int entityId, UUID uuid) {
        this.entityId = entityId;
        this.uniqueId = uuid;
        // The handler receives this instance before any hitbox or location has been set, so it
        // sees those fields still null.
        this.modelHitbox = ModelEngineAPI.getEntityHandler().createModelHitbox(this);
    }

    @Override
    public Object getOriginal() {
        // There is no underlying entity to return.
        return null;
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
        // The check compares model references: calling twice with the same model returns the same
        // manager, while a different model replaces the cached one and drops the old one.
        if (rangeManager == null || rangeManager.getModel() != model) {
            rangeManager = new ManualRangeManager(this, model);
        }
        return rangeManager;
    }

    @Override
    public boolean onHurt(IDamageSource damageSource, float amount) {
        // With no callback set, damage is reported as not handled (false); otherwise the
        // callback's answer is returned.
        return onHurtCallback != null && onHurtCallback.test(damageSource, amount);
    }

    @Override
    public void onInteract(Player player, EquipmentSlot slot) {
        // Interactions are silently ignored when no callback is set.
        if (onInteractCallback != null)
            onInteractCallback.accept(player, slot);
    }

    @Override
    public void setHitbox(Hitbox hitbox) {
        // A null hitbox falls back to a 1, 1, 1, 1 box, so the stored hitbox is never null after
        // this call.
        if (hitbox == null)
            hitbox = new Hitbox(1, 1, 1, 1);
        // Stores a clone, so later changes to the caller's object do not reach this entity; the
        // refresh must follow the assignment so the model hitbox reads the new box.
        this.hitbox = hitbox.clone();
        getModelHitbox().refresh();
    }

    @Override
    public void setStepHeight(double height) {

    }

    @Override
    public Double getStepHeight() {
        return null;
    }

    @Override
    public void setCollidableToLiving(LivingEntity livingEntity, boolean collidable) {

    }

    @Override
    public void broadcastSpawnPacket() {

    }

    @Override
    public void broadcastDespawnPacket() {

    }

    @Override
    public World getWorld() {
        // setLocation must be called first, because the world is read from the stored location.
        return location.getWorld();
    }

    @Override
    public ItemStack getItemInSlot(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    @Override
    public ManualRangeManager getRangeManager() {
        return rangeManager;
    }

    @Override
    public List<Entity> getPassengers() {
        // Returns the backing list itself, so callers add and remove passengers on it directly.
        return passengers;
    }

    public Map<EquipmentSlot, ItemStack> getEquipment() {
        // Returns the backing map, which is the only way equipment gets filled.
        return equipment;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Hitbox getHitbox() {
        return hitbox;
    }

    @Override
    public ModelHitbox getModelHitbox() {
        return modelHitbox;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isDead() {
        return isDead;
    }

    @Override
    public boolean isGlowing() {
        return isGlowing;
    }

    @Override
    public boolean isOnGround() {
        return isOnGround;
    }

    @Override
    public boolean isMoving() {
        return isMoving;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public float getXHeadRot() {
        return xHeadRot;
    }

    @Override
    public float getYBodyRot() {
        return yBodyRot;
    }

    public BiPredicate<IDamageSource, Float> getOnHurtCallback() {
        return onHurtCallback;
    }

    public BiConsumer<Player, EquipmentSlot> getOnInteractCallback() {
        return onInteractCallback;
    }

    /**
     * Overrides the cached manager; the next wrapRangeManager call keeps it only if it belongs to
     * the same model.
     */
    public void setRangeManager(ManualRangeManager rangeManager) {
        this.rangeManager = rangeManager;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setDead(boolean dead) {
        isDead = dead;
    }

    public void setGlowing(boolean glowing) {
        isGlowing = glowing;
    }

    public void setOnGround(boolean onGround) {
        isOnGround = onGround;
    }

    public void setMoving(boolean moving) {
        isMoving = moving;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setXHeadRot(float xHeadRot) {
        this.xHeadRot = xHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void setOnHurtCallback(BiPredicate<IDamageSource, Float> onHurtCallback) {
        this.onHurtCallback = onHurtCallback;
    }

    public void setOnInteractCallback(BiConsumer<Player, EquipmentSlot> onInteractCallback) {
        this.onInteractCallback = onInteractCallback;
    }
}
