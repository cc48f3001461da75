/*
 * Adapts a Citizens NPC to the plugin's BaseEntity interface by forwarding nearly every call to a
 * BukkitEntity that wraps the NPC's underlying Bukkit entity. The NPC itself is used in two
 * places: getOriginal hands it back, and isDead reports death when the NPC is not spawned, even if
 * the wrapped entity still reads as alive. Controllers, hitbox, step height, packets and rotation
 * all go to the wrapper, so any state they keep belongs to that BukkitEntity and not to this
 * class.
 */
package com.peldalio.modelengine.citizens;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.entity.BukkitEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.IModel;
import com.peldalio.modelengine.api.nms.entity.wrapper.BodyRotationController;
import com.peldalio.modelengine.api.nms.entity.wrapper.LookController;
import com.peldalio.modelengine.api.nms.entity.wrapper.MoveController;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.nms.world.IDamageSource;

import java.util.List;
import java.util.UUID;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;

public class CitizensEntity implements BaseEntity<NPC> {

    /**
     * The Citizens NPC, kept so its spawned flag can be checked and so getOriginal can return it.
     */
    private final NPC original;
    /**
     * Delegate for all entity behaviour; being final, it stays bound to the wrapper given at
     * construction.
     */
    private final BukkitEntity wrapped;
    /**
     * Builds the wrapper from whatever entity the NPC returns at this moment; because the field is
     * final, an entity the NPC gets later is not picked up.
     */
    public CitizensEntity(@NotNull NPC original) {
        this(original, new BukkitEntity(original.getEntity()));
    }
    /**
     * Takes an existing wrapper as is; nothing here checks that it wraps this NPC's entity.
     */
    public CitizensEntity(@NotNull NPC original, @NotNull BukkitEntity wrapped) {
        this.original = original;
        this.wrapped = wrapped;
    }
    @Override
    public MoveController wrapMoveControl() {
        return this.wrapped.wrapMoveControl();
    }
    @Override
    public LookController wrapLookControl() {
        return this.wrapped.wrapLookControl();
    }
    @Override
    public BodyRotationController wrapBodyRotationControl() {
        return this.wrapped.wrapBodyRotationControl();
    }
    @Override
    public void wrapNavigation() {
        this.wrapped.wrapNavigation();
    }
    @Override
    public RangeManager wrapRangeManager(IModel model) {
        return this.wrapped.wrapRangeManager(model);
    }
    @Override
    public boolean onHurt(IDamageSource damageSource, float damage) {
        return this.wrapped.onHurt(damageSource, damage);
    }
    @Override
    public void onInteract(Player player, EquipmentSlot hand) {
        this.wrapped.onInteract(player, hand);
    }
    @Override
    public void setHitbox(Hitbox hitbox) {
        this.wrapped.setHitbox(hitbox);
    }
    @Override
    public void setStepHeight(double stepHeight) {
        this.wrapped.setStepHeight(stepHeight);
    }
    @Override
    public void setCollidableToLiving(LivingEntity tracked, boolean flag) {
        this.wrapped.setCollidableToLiving(tracked, flag);
    }
    @Override
    public void broadcastSpawnPacket() {
        this.wrapped.broadcastSpawnPacket();
    }
    @Override
    public void broadcastDespawnPacket() {
        this.wrapped.broadcastDespawnPacket();
    }
    @Override
    public int getEntityId() {
        return this.wrapped.getEntityId();
    }
    @Override
    public UUID getUniqueId() {
        return this.wrapped.getUniqueId();
    }
    @Override
    public Location getLocation() {
        return this.wrapped.getLocation();
    }
    @Override
    public World getWorld() {
        return this.wrapped.getWorld();
    }
    @Override
    public boolean isDead() {
        // Dead when either the NPC is despawned or the entity reports dead; for example, a
        // despawned NPC whose entity object still reads alive yields true.
        return !this.original.isSpawned() || this.wrapped.isDead();
    }
    @Override
    public boolean isGlowing() {
        return this.wrapped.isGlowing();
    }
    @Override
    public boolean isOnGround() {
        return this.wrapped.isOnGround();
    }
    @Override
    public boolean isMoving() {
        return this.wrapped.isMoving();
    }
    @Override
    public void setYHeadRot(float rot) {
        this.wrapped.setYHeadRot(rot);
    }
    @Override
    public float getYHeadRot() {
        return this.wrapped.getYHeadRot();
    }
    @Override
    public float getXHeadRot() {
        return this.wrapped.getXHeadRot();
    }
    @Override
    public void setYBodyRot(float rot) {
        this.wrapped.setYBodyRot(rot);
    }
    @Override
    public float getYBodyRot() {
        return this.wrapped.getYBodyRot();
    }
    @Override
    public List<Entity> getPassengers() {
        return this.wrapped.getPassengers();
    }
    @Override
    public RangeManager getRangeManager() {
        return this.wrapped.getRangeManager();
    }
    @Override
    public Double getStepHeight() {
        return this.wrapped.getStepHeight();
    }
    @Override
    public Hitbox getHitbox() {
        return this.wrapped.getHitbox();
    }
    /**
     * Returns the NPC rather than the Bukkit entity, matching the NPC type argument of BaseEntity.
     */
    @Override
    public NPC getOriginal() {
        return this.original;
    }
    /**
     * Not an override; exposes the delegate to callers that need the Bukkit-level wrapper
     * directly.
     */
    public BukkitEntity getWrapped() {
        return this.wrapped;
    }
}
