package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.animation.Query;
import com.peldalio.modelengine.api.animation.Queryable;

import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * An entity carrying one or more active models, keyed by name.
 */
public interface ModeledEntity extends Queryable {
    void clearModels();
    void removeModel(String model);
    void setInvisible(boolean b);
    void overrideHitbox(float w, float h, float e);
    void resetNametag();
    void setNametagVisible(boolean b);
    void setNametag(String name);
    void setMountEntity(PartEntity mount);
    void setRideable(boolean b);
    void setMountController(String controller);
    void addPassenger(Entity entity);
    void removePassenger(Entity entity);
    void setTint(Color color, String model, String part, boolean force);
    void setEnchant(boolean enchant, String model, String part, boolean force);
    void hurt();
    void setWalking(boolean b);
    void setJumping(boolean b);
    void addPlayer(Player player);
    /**
     * Async counterpart of addPlayer.
     */
    void addPlayerAsync(Player player);
    void removePlayer(Player player);
    /**
     * Async counterpart of removePlayer.
     */
    void removePlayerAsync(Player player);
    void detectPlayers();
    void lockPitch(boolean b);
    void lockYaw(boolean b);

    boolean tick();

    /**
     * The wrapped entity. The wrappers in this package receive this interface when they send spawn
     * and despawn packets.
     */
    BaseEntity<?> getEntity();
    boolean addActiveModel(ActiveModel model);
    ActiveModel getActiveModel(String name);
    Map<String, ActiveModel> getAllActiveModel();
    List<Player> getPlayerInRange();
    double getBodyAngle();
    float getWidth();
    float getHeight();
    float getEye();
    boolean isRideable();
    boolean hasPassenger(Entity entity);
    boolean isIdle();
    boolean isWalking();
    /**
     * Deprecated, so new code should not rely on it.
     */
    @Deprecated
    boolean isFalling();
    /**
     * Deprecated, so new code should not rely on it.
     */
    @Deprecated
    boolean isLand();
    boolean isInvisible();
    int getHurtTick();
    boolean isPitchLocked();
    boolean isYawLocked();

    Query getQuery();
}
