/*
 * Contract for an entity that carries named ActiveModels. It covers adding, removing and clearing
 * models, their appearance (tint, enchant, invisibility, hitbox size), the set of players who see
 * them, movement state and pitch or yaw locks, sub-hitboxes, and the tick() update. It is also
 * Queryable, exposing its Query.
 */
package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.animation.Query;
import com.peldalio.modelengine.api.animation.Queryable;
import com.peldalio.modelengine.api.model.base.BaseEntity;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.model.nametag.INametagHandler;
import com.peldalio.modelengine.api.nms.WrapperRangeManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.entity.Player;

public interface ModeledEntity extends Queryable {
    void clearModels();
    void removeModel(String model);
    void setInvisible(boolean b);
    /**
     * The three values are width, height and eye height, matching getWidth, getHeight and getEye.
     */
    void overrideHitbox(float w, float h, float e);
    /**
     * The model and part strings pick which part is tinted.
     */
    void setTint(Color color, String model, String part, boolean force);
    void setEnchant(boolean enchant, String model, String part, boolean force);
    void hurt();
    void setWalking(boolean b);
    void setJumping(boolean b);
    void addPlayer(Player player);
    /**
     * Each viewer change has a synchronous and an asynchronous form.
     */
    void addPlayerAsync(Player player);
    void removePlayer(Player player);
    void removePlayerAsync(Player player);
    void detectPlayers();
    void lockPitch(boolean b);
    void lockYaw(boolean b);
    void setStepHeight(double height);
    /**
     * Records the uuid of a sub-hitbox entity of this entity's parts.
     */
    void registerSubHitbox(UUID uuid);
    /**
     * The part id of the sub-hitbox that was last hurt or clicked.
     */
    void setLastSubHitbox(String partId);

    boolean tick();

    BaseEntity<?> getEntity();
    IMountHandler getMountHandler();
    INametagHandler getNametagHandler();
    boolean addActiveModel(ActiveModel model);
    ActiveModel getActiveModel(String name);
    Map<String, ActiveModel> getAllActiveModel();
    List<Player> getPlayerInRange();
    WrapperRangeManager getRangeManager();
    double getBodyAngle();
    float getWidth();
    float getHeight();
    float getEye();
    float getStepHeight();
    boolean isIdle();
    boolean isWalking();
    @Deprecated
    boolean isFalling();
    @Deprecated
    boolean isLand();
    boolean isInvisible();
    int getHurtTick();
    boolean isPitchLocked();
    boolean isYawLocked();
    /**
     * Holds the uuids recorded through registerSubHitbox.
     */
    List<UUID> getSubHitboxes();
    String getLastSubHitbox();

    Query getQuery();
}
