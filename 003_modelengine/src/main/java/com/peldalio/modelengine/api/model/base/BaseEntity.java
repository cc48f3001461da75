/*
 * Wraps the entity that carries the models behind one interface, with T as the wrapped type that
 * getBase returns. It covers position, movement, health, naming, potion effects and size, spawn
 * and despawn packets toward a modeled entity, and storing the model list and full model info with
 * the entity.
 */
package com.peldalio.modelengine.api.model.base;

import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public interface BaseEntity<T> {
    T getBase();
    Location getLocation();
    Vector getVelocity();
    boolean isOnGround();
    World getWorld();
    List<Entity> getNearbyEntities(double x, double y, double z);

    int getEntityId();
    void remove();
    boolean isCustomNameVisible();
    boolean isDead();
    UUID getUniqueId();
    EntityType getType();
    boolean isInvulnerable();
    boolean hasGravity();
    void setGravity(boolean gravity);
    double getHealth();
    double getMaxHealth();
    String getCustomName();
    void setCustomName(String name);
    double getMovementSpeed();
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();

    boolean isLivingEntity();
    void addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    /**
     * Takes width, height and eye height, in that order.
     */
    void setEntitySize(float width, float height, float eye);

    void sendDespawnPacket(ModeledEntity target);
    void sendSpawnPacket(ModeledEntity target);

    double getLastX();
    double getLastY();
    double getLastZ();
    double getWantedX();
    double getWantedY();
    double getWantedZ();

    /**
     * Takes the models as a map keyed by string, while getModelList gives back only a list of
     * strings.
     */
    void saveModelList(Map<String, ActiveModel> map);
    List<String> getModelList();

    /**
     * Stores the models, their states and parts, the nametags and the hitbox of the modeled
     * entity with the entity, for loadModelInfo to give back after a restart.
     */
    void saveModelInfo(ModeledEntity model);
    /**
     * Null when nothing is stored.
     */
    EntityData loadModelInfo();
}
