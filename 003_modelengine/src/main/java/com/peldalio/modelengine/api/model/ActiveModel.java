/*
 * Declares what one model instance on a modeled entity offers: its animation states and default
 * animations, the part entities it builds and indexes, tint and enchant on parts, mount, passenger
 * and nametag parts, and showing or hiding it per player.
 */
package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.api.model.mount.MountablePart;
import com.peldalio.modelengine.api.model.nametag.NametagPart;
import com.peldalio.modelengine.api.util.ConfigManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.entity.Player;

public interface ActiveModel {

    void setAnimationMode(ConfigManager.AnimationMode mode);
    void tick();
    void setFrameSkips(int... settings);
    void setModeledEntity(ModeledEntity entity);

    /**
     * States come in either by name with priority, speed and transition values, or as a ready
     * StateProperty; getState hands a StateProperty back by key.
     */
    void addState(String state, int priority, int speed, double transition);
    void addState(StateProperty property);
    void removeState(String state, boolean instant);
    void setState(ModelState state);
    /**
     * The key is the animation that getDefaultState later returns for this state.
     */
    void setDefaultState(ModelState state, String key);

    /**
     * Takes no arguments, unlike the PartEntity method of the same name, which is given the
     * blueprint, the active model and a bone map.
     */
    void generatePartEntities();
    void addPart(PartEntity part);
    void removePart(PartEntity part);
    void addToIndex(PartEntity part);
    void removeFromIndex(PartEntity part);
    void clearModel();
    void showModel(Player player);
    void hideModel(Player player);

    void setDamageTint(boolean canTint);
    void setTint(Color color, String partId, boolean tintChild);
    void setEnchant(boolean enchanted, String partId, boolean enchantChild);

    /**
     * Takes the radian limit that getClamp reports.
     */
    void setClamp(double clamp);
    void setMountEntity(MountablePart entity);
    void addPassengerEntity(MountablePart entity);
    void addNametagEntity(NametagPart entity);
    void petrify();

    String getModelId();
    ModeledEntity getModeledEntity();
    PartEntity getPartEntity(String boneId);
    List<PartEntity> getPartEntities(String groupId, boolean exclude);
    /**
     * The parts by index key: custom id where a part has one, part id otherwise.
     */
    Map<String, PartEntity> getPartEntities();

    ConfigManager.AnimationMode getAnimationMode();
    StateProperty getState(String key);
    Set<String> getStates();
    /**
     * The animation this model plays for a model state.
     */
    String getDefaultState(ModelState state);

    ModelBlueprint getBlueprint();
    double getBodyAngle();
    double getHeadAngle();

    boolean canTint();
    boolean canRemove();
    MountablePart getMountEntity();
    List<MountablePart> getPassengerEntities();
    List<NametagPart> getNametagEntities();
    boolean shouldSkipFrame(Player player);
    /**
     * Radians the body may turn away from the head.
     */
    double getClamp();

    /**
     * These are the six states for which setDefaultState can set a default animation.
     */
    enum ModelState {
        IDLE, WALK, LAND, JUMP, DEATH, SPAWN
    }

}
