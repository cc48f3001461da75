/*
 * Base ActiveModel that stores the model id, animation mode, default states, blueprint, owning
 * entity, mount, passenger and nametag parts, and a concurrent map of animation states by name.
 * Many interface methods are empty or return null or false here and are meant to be overridden.
 * The constructor reads the config from ModelEngineAPI.api, so the API and its config manager must
 * exist before any model is built. The blueprint is only read in this class, so a subclass must
 * assign it before addState is called with a state name.
 */
package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintAnimation;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.api.model.mount.MountablePart;
import com.peldalio.modelengine.api.model.nametag.NametagPart;
import com.peldalio.modelengine.api.util.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.entity.Player;

public abstract class AbstractActiveModel implements ActiveModel {

    /**
     * Full turn in radians, used by angleDiff to wrap angles.
     */
    protected static final double tPi = Math.PI * 2;

    protected final String modelId;
    protected ConfigManager.AnimationMode animationMode;
    protected final Map<ModelState, String> defaultStates;
    protected ModelBlueprint blueprint;
    protected ModeledEntity entity;
    protected MountablePart mountEntity;
    protected List<MountablePart> passengerEntities;
    protected List<NametagPart> nametagEntities;

    /**
     * Active animation states keyed by state name. It is a concurrent map, so it can be read while
     * states are added or removed.
     */
    protected final Map<String, StateProperty> states;

    protected double bodyAngle;
    protected double headAngle;
    /**
     * Clamp angle in radians, changed through setClamp.
     */
    protected double clampA;
    protected boolean deathState;
    protected boolean canTint;

    public AbstractActiveModel(String modelId) {
        // The mode is taken once, at construction, and later changes only come through
        // setAnimationMode.
        animationMode = ModelEngineAPI.api.getConfigManager().animation;

        defaultStates = new HashMap<>();
        states = new ConcurrentHashMap<>();
        passengerEntities = new ArrayList<>();
        nametagEntities = new ArrayList<>();

        // 50 degrees in radians
        clampA = 0.8726646259971648;
        deathState = false;
        canTint = true;

        this.modelId = modelId;
        // Copies the config's entries into this model's own map, so per-model changes leave the
        // config map untouched.
        defaultStates.putAll(ModelEngineAPI.api.getConfigManager().defaultStates);
    }

    @Override
    public void setAnimationMode(ConfigManager.AnimationMode animationMode) {
        this.animationMode = animationMode;
    }

    @Override
    public void tick() {}

    @Override
    public void setFrameSkips(int... settings) {}

    @Override
    public void setDefaultState(ModelState state, String animation) {}

    @Override
    public void setModeledEntity(ModeledEntity entity) {
        this.entity = entity;
    }

    @Override
    public void addState(String state, int in, int out, double speed) {
        BlueprintAnimation animation = blueprint.getAnimation(state);
        // The speed is narrowed to float to fit StateProperty.
        addState(new StateProperty(state, animation, in, out, (float) speed));
    }

    @Override
    public void addState(StateProperty state) {
        // A state with the same name replaces the earlier one.
        states.put(state.getState(), state);
    }

    /**
     * With ignoreLerp the state is dropped at once. Otherwise it stays in the map, marked LERP_OUT
     * so it can blend out. An unknown name is ignored either way.
     */
    @Override
    public void removeState(String state, boolean ignoreLerp) {
        if (ignoreLerp)
            states.remove(state);
        else if (states.containsKey(state))
            states.get(state).setStage(StateProperty.Stage.LERP_OUT);
    }

    @Override
    public void setState(ModelState state) {}

    @Override
    public void generatePartEntities() {}

    @Override
    public void addPart(PartEntity partEntity) {}

    @Override
    public void removePart(PartEntity partEntity) {}

    @Override
    public void addToIndex(PartEntity partEntity) {}

    @Override
    public void removeFromIndex(PartEntity partEntity) {}

    @Override
    public void clearModel() {}

    @Override
    public void showModel(Player player) {}

    @Override
    public void hideModel(Player player) {}

    @Override
    public void setDamageTint(boolean canTint) {
        this.canTint = canTint;
    }

    @Override
    public void setTint(Color color, String partId, boolean exactMatch) {}

    @Override
    public void setEnchant(boolean enchant, String partId, boolean exactMatch) {}

    @Override
    public void setClamp(double angle) {
        clampA = angle;
    }

    @Override
    public void setMountEntity(MountablePart entity) {
        mountEntity = entity;
    }

    @Override
    public void addPassengerEntity(MountablePart entity) {
        passengerEntities.add(entity);
    }

    @Override
    public void addNametagEntity(NametagPart entity) {
        nametagEntities.add(entity);
    }

    @Override
    public void petrify() {}

    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public ModeledEntity getModeledEntity() {
        return entity;
    }

    @Override
    public PartEntity getPartEntity(String partId) {
        return null;
    }

    @Override
    public List<PartEntity> getPartEntities(String partId, boolean exactMatch) {
        return null;
    }

    @Override
    public Map<String, PartEntity> getPartEntities() {
        return null;
    }

    @Override
    public ConfigManager.AnimationMode getAnimationMode() {
        return animationMode;
    }

    @Override
    public StateProperty getState(String state) {
        return states.get(state);
    }

    @Override
    public Set<String> getStates() {
        // Live key view of the concurrent map, not a snapshot.
        return states.keySet();
    }

    @Override
    public String getDefaultState(ModelState state) {
        return null;
    }

    @Override
    public ModelBlueprint getBlueprint() {
        return blueprint;
    }

    @Override
    public double getBodyAngle() {
        return bodyAngle;
    }

    @Override
    public double getHeadAngle() {
        return headAngle;
    }

    @Override
    public boolean canTint() {
        return canTint;
    }

    @Override
    public boolean canRemove() {
        return false;
    }

    @Override
    public MountablePart getMountEntity() {
        return mountEntity;
    }

    @Override
    public List<MountablePart> getPassengerEntities() {
        return passengerEntities;
    }

    @Override
    public List<NametagPart> getNametagEntities() {
        return nametagEntities;
    }

    @Override
    public boolean shouldSkipFrame(Player player) {
        return false;
    }

    @Override
    public double getClamp() {
        return clampA;
    }

    /**
     * Applies max first and min second, so clampf(1.2, -0.87, 0.87) gives 0.87. If min is above
     * max, the result is min.
     */
    protected float clampf(double value, double min, double max) {
        return (float) Math.max(min, Math.min(max, value));
    }

    /**
     * Returns the signed shortest turn from pivot to limb. Each angle above π is first shifted
     * down by 2π. For pivot 0.1 and limb 6.1, limb becomes -0.183 and the diff is -0.283.
     */
    protected double angleDiff(double pivot, double limb) {
        pivot = pivot > Math.PI ? pivot - tPi : pivot;
        limb = limb > Math.PI ? limb - tPi : limb;

        double diff = limb - pivot;

        // Wraps the difference back into [-π, π]: pivot -3 and limb 3 give 6, which becomes
        // -0.283.
        if (diff > Math.PI)
            diff -= tPi;
        else if (diff < -Math.PI)
            diff += tPi;

        return diff;
    }
}
