/*
 * Bone backed by a SubHitboxEntity and a Hitbox, with isOBB reporting the box kind. It receives
 * hurt and interact callbacks, exposes a settable damage multiplier, and keeps entities bound to
 * it in a map keyed by UUID. onRemove is its removal callback.
 */
package com.peldalio.modelengine.api.model.bone;

import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.nms.world.IDamageSource;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public interface SubHitbox extends ModelBone {

    SubHitboxEntity getSubHitboxEntity();

    Hitbox getHitbox();

    boolean isOBB();

    /**
     * Receives the damage source and amount.
     */
    void onHurt(IDamageSource source, float amount);

    /**
     * Receives the interacting player and the hand used.
     */
    void onInteract(Player player, EquipmentSlot hand);

    void setDamageMultiplier(double damageMultiplier);

    double getDamageMultiplier();

    void bindEntity(Entity entity);

    void unbindEntity(Entity entity);

    Map<UUID, Entity> getBoundEntities();

    void onRemove();
}
