/*
 * Adapts a Citizens NPC to the BaseEntity contract by pairing it with a BukkitEntity and
 * forwarding almost every call to that delegate. The NPC itself is consulted only in isDead, where
 * its spawn state is combined with the delegate's answer, and it is handed back through
 * getOriginal. Both fields are final, so the delegate chosen at construction serves every later
 * call, and getWrapped exposes that same delegate directly.
 */
package com.peldalio.modelengine.citizens;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.entity.BukkitEntity;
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

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class CitizensEntity implements BaseEntity<NPC> {

    /**
     * Kept alongside the delegate so its spawn state can be checked and the NPC itself returned as
     * the original.
     */
    private final NPC original;
    /**
     * Target of every overridden call except getOriginal; isDead consults it only when the NPC is
     * spawned.
     */
    private final BukkitEntity wrapped;
    /**
     * The NPC's Bukkit entity is read once here and handed to a new delegate, so later calls use
     * whatever entity the NPC had at this moment.
     */
    public CitizensEntity(@NotNull NPC entity) {
        this(entity, new BukkitEntity(entity.getEntity()));
    }

    /**
     * Accepts a ready-made delegate; nothing checks that it actually wraps this NPC's entity.
     */
    public CitizensEntity(@NotNull NPC entity, @NotNull BukkitEntity wrapped) {
        this.original = entity;
        this.wrapped = wrapped;
    }

    @Override
    public MoveController wrapMoveControl() {
        return wrapped.wrapMoveControl();
    }

    @Override
    public LookController wrapLookControl() {
        return wrapped.wrapLookControl();
    }

    @Override
    public BodyRotationController wrapBodyRotationControl() {
        return wrapped.wrapBodyRotationControl();
    }

    @Override
    public void wrapNavigation() {
        wrapped.wrapNavigation();
    }

    @Override
    public RangeManager wrapRangeManager(IModel model) {
        return wrapped.wrapRangeManager(model);
    }

    @Override
    public boolean onHurt(IDamageSource source, float amount) {
        return wrapped.onHurt(source, amount);
    }

    @Override
    public void onInteract(Player player, EquipmentSlot slot) {
        wrapped.onInteract(player, slot);
    }

    @Override
    public void setHitbox(Hitbox hitbox) {
        wrapped.setHitbox(hitbox);
    }

    @Override
    public void setStepHeight(double height) {
        wrapped.setStepHeight(height);
    }

    @Override
    public void setCollidableToLiving(LivingEntity entity, boolean b) {
        wrapped.setCollidableToLiving(entity, b);
    }

    @Override
    public void broadcastSpawnPacket() {
        wrapped.broadcastSpawnPacket();
    }

    @Override
    public void broadcastDespawnPacket() {
        wrapped.broadcastDespawnPacket();
    }

    @Override
    public int getEntityId() {
        return wrapped.getEntityId();
    }

    @Override
    public UUID getUniqueId() {
        return wrapped.getUniqueId();
    }

    @Override
    public Location getLocation() {
        return wrapped.getLocation();
    }

    @Override
    public World getWorld() {
        return wrapped.getWorld();
    }

    @Override
    public boolean isDead() {
        // An NPC that is not spawned counts as dead whatever the delegate reports, and the
        // short-circuit skips the delegate in that case; for example, a despawned NPC yields true
        // without calling wrapped.isDead(), while a spawned one yields whatever the delegate
        // returns.
        return !original.isSpawned() || wrapped.isDead();
    }

    @Override
    public boolean isGlowing() {
        return wrapped.isGlowing();
    }

    @Override
    public boolean isOnGround() {
        return wrapped.isOnGround();
    }

    @Override
    public boolean isMoving() {
        return wrapped.isMoving();
    }

    @Override
    public void setYHeadRot(float rot) {
        wrapped.setYHeadRot(rot);
    }

    @Override
    public float getYHeadRot() {
        return wrapped.getYHeadRot();
    }

    @Override
    public float getXHeadRot() {
        return wrapped.getXHeadRot();
    }

    @Override
    public void setYBodyRot(float rot) {
        wrapped.setYBodyRot(rot);
    }

    @Override
    public float getYBodyRot() {
        return wrapped.getYBodyRot();
    }

    @Override
    public List<Entity> getPassengers() {
        return wrapped.getPassengers();
    }

    @Override
    public ItemStack getItemInSlot(EquipmentSlot slot) {
        return wrapped.getItemInSlot(slot);
    }

    @Override
    public RangeManager getRangeManager() {
        return wrapped.getRangeManager();
    }

    @Override
    public Double getStepHeight() {
        return wrapped.getStepHeight();
    }

    @Override
    public Hitbox getHitbox() {
        return wrapped.getHitbox();
    }

    @Override
    public ModelHitbox getModelHitbox() {
        return wrapped.getModelHitbox();
    }

    @Override
    public NPC getOriginal() {
        return original;
    }

    /**
     * Gives out the same delegate that every forwarded call uses, so state changed through it is
     * seen through this object too.
     */
    public BukkitEntity getWrapped() {
        return wrapped;
    }

}
