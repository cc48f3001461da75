package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.generator.ModelBlueprint;
import com.peldalio.modelengine.api.util.ConfigManager;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.entity.Player;

/**
 * A model attached to a ModeledEntity: animation states, part entities, per-player visibility,
 * tint and enchant.
 */
public interface ActiveModel {

    void setAnimationMode(ConfigManager.AnimationMode mode);
    void tick();
    void setModeledEntity(ModeledEntity entity);

    /**
     * AbstractActiveModel reads the third argument as weight and the fourth as speed, narrowed to
     * float.
     */
    void addState(String state, int priority, int speed, double transition);
    void addState(StateProperty property);
    /**
     * In AbstractActiveModel, false keeps the state and marks it LERP_OUT instead of dropping it.
     */
    void removeState(String state, boolean instant);
    void setState(ModelState state);
    void setDefaultState(ModelState state, String key);

    void generatePartEntities();
    void addToIndex(PartEntity part);
    void removeFromIndex(PartEntity part);
    void clearModel();
    void showModel(Player player);
    void hideModel(Player player);

    void setDamageTint(boolean canTint);
    void setTint(Color color, String partId, boolean tintChild);
    void setEnchant(boolean enchanted, String partId, boolean enchantChild);

    void setClamp(double clamp);
    void setMountEntity(PartEntity entity);
    void petrify();

    String getModelId();
    ModeledEntity getModeledEntity();
    PartEntity getPartEntity(String boneId);
    List<PartEntity> getPartEntities(String groupId, boolean exclude);

    ConfigManager.AnimationMode getAnimationMode();
    StateProperty getState(String key);

    ModelBlueprint getBlueprint();
    double getBodyAngle();
    double getHeadAngle();

    boolean canTint();
    boolean canRemove();
    PartEntity getMountEntity();

    /**
     * AbstractModeledEntity sends WALK or IDLE from setWalking and JUMP or LAND from setJumping.
     */
    enum ModelState {
        IDLE, WALK, LAND, JUMP, DEATH
    }

}
