/*
 * Citizens trait that keeps an NPC's model, animation-state and nametag settings, writes them
 * under numbered DataKey entries and replays them onto a ModeledEntity once the NPC is spawned and
 * ModelEngineAPI reports it is initialised. When either is not yet true, onAttach and onSpawn set
 * tickUntilInit and run retries on each tick. Despawn and removal tear down the engine side but
 * leave the stored settings, so the next spawn rebuilds them. The public add, remove and set
 * methods change the stored settings when asked to save and apply to the live entity when one
 * exists.
 */
package com.peldalio.modelengine.citizens;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintAnimation;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.util.ConfigManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.util.DataKey;

import org.bukkit.entity.Player;

public class ModelTrait extends Trait {

    /**
     * Stored models by id in insertion order, which is the order they are saved and re-added.
     */
    private final Map<String, ModelAttribute> models = new LinkedHashMap<>();
    /**
     * Stored nametags keyed by bone name, one entry per bone.
     */
    private final Map<String, NametagAttribute> nametags = new HashMap<>();
    private boolean lockPitch = false;
    private boolean lockYaw = false;
    private double stepHeight = 0.5D;
    /**
     * Live engine entity; null until initModel creates it and again after destroyModel.
     */
    private ModeledEntity modeledEntity;
    /**
     * Set while initialisation has to wait; run keeps retrying until initModel can proceed.
     */
    private boolean tickUntilInit;
    /**
     * Keeps initModel and destroyModel from acting twice for one spawn.
     */
    private boolean isInit;

    public ModelTrait() {
        super("model");
    }

    @Override
    public void onAttach() {
        if (ModelEngineAPI.isInit() && this.npc.isSpawned()) {
            this.initModel();
        } else if (!this.tickUntilInit) {
            this.tickUntilInit = true;
        }
    }

    @Override
    public void onDespawn() {
        this.destroyModel();
    }

    @Override
    public void onRemove() {
        this.destroyModel();
    }

    @Override
    public void onSpawn() {
        if (ModelEngineAPI.isInit() && this.npc.isSpawned()) {
            this.initModel();
        } else if (!this.tickUntilInit) {
            this.tickUntilInit = true;
        }
    }

    @Override
    public void run() {
        // isInit is also checked, so a model already built by onSpawn is not built again.
        if (this.tickUntilInit && !this.isInit && ModelEngineAPI.isInit() && this.npc.isSpawned()) {
            this.tickUntilInit = false;
            this.initModel();
        }
    }

    @Override
    public void load(DataKey key) {
        int i = 0;
        // Entries are read from index 0 until the first missing index, so a gap ends the list.
        while (key.keyExists("model." + i)) {
            this.loadModelAttribute(key, i);
            ++i;
        }
        i = 0;
        while (key.keyExists("nametag." + i)) {
            this.loadNametagAttribute(key, i);
            ++i;
        }
        this.lockPitch = key.getBoolean("lockPitch");
        this.lockYaw = key.getBoolean("lockYaw");
        this.stepHeight = key.getDouble("stepHeight");
    }

    @Override
    public void save(DataKey key) {
        // Old keys are removed first so a shorter list leaves no stale higher indexes for load to
        // read.
        this.clearKey(key);
        int i = 0;
        // Indexes are renumbered from 0 on every save, so removed entries leave no gaps.
        for (ModelAttribute attribute : this.models.values()) {
            this.saveModelAttribute(key, i++, attribute);
        }
        i = 0;
        for (NametagAttribute attribute : this.nametags.values()) {
            this.saveNametagAttribute(key, i++, attribute);
        }
        key.setBoolean("lockPitch", this.lockPitch);
        key.setBoolean("lockYaw", this.lockYaw);
        key.setDouble("stepHeight", this.stepHeight);
    }

    public ModeledEntity getModeledEntity() {
        return this.modeledEntity;
    }

    private void clearKey(DataKey key) {
        key.removeKey("model");
        key.removeKey("nametag");
        key.removeKey("lockPitch");
        key.removeKey("lockYaw");
        key.removeKey("stepHeight");
    }

    private void loadModelAttribute(DataKey key, int id) {
        String path = "model." + id;
        // Clamp is stored in degrees; addModel converts it to radians.
        ModelAttribute attribute = new ModelAttribute(key.getString(path + ".id"), key.getBoolean(path + ".hitbox"), ConfigManager.AnimationMode.get(key.getString(path + ".mode")), key.getBoolean(path + ".tint"), key.getDouble(path + ".clamp"));
        int i = 0;
        while (key.keyExists(path + ".state." + i)) {
            this.loadStateAttribute(key, path + ".state." + i, attribute);
            ++i;
        }
        // Keyed by the saved id, so two entries with the same id keep only the later one.
        this.models.put(attribute.modelId, attribute);
    }

    private void saveModelAttribute(DataKey key, int id, ModelAttribute attribute) {
        String path = "model." + id;
        key.setString(path + ".id", attribute.modelId);
        key.setBoolean(path + ".hitbox", attribute.hitbox);
        // The mode is written by enum name and read back through AnimationMode.get.
        key.setString(path + ".mode", attribute.animationMode.name());
        key.setBoolean(path + ".tint", attribute.doDamageTint);
        key.setDouble(path + ".clamp", attribute.clamp);
        int i = 0;
        for (String state : attribute.states.keySet()) {
            this.saveStateAttribute(key, path + ".state." + i++, attribute.states.get(state));
        }
    }

    private void loadStateAttribute(DataKey key, String path, ModelAttribute model) {
        StateAttribute attribute = new StateAttribute(key.getString(path + ".state"), key.getInt(path + ".in"), key.getInt(path + ".out"), key.getDouble(path + ".speed"));
        model.states.put(attribute.state, attribute);
    }

    private void saveStateAttribute(DataKey key, String path, StateAttribute attribute) {
        key.setString(path + ".state", attribute.state);
        key.setInt(path + ".in", attribute.lerpIn);
        key.setInt(path + ".out", attribute.lerpOut);
        key.setDouble(path + ".speed", attribute.speed);
    }

    private void loadNametagAttribute(DataKey key, int id) {
        String path = "nametag." + id;
        NametagAttribute attribute = new NametagAttribute(key.getString(path + ".bone"), key.getString(path + ".text"), key.getBoolean(path + ".visible"));
        this.nametags.put(attribute.bone, attribute);
    }

    private void saveNametagAttribute(DataKey key, int id, NametagAttribute attribute) {
        String path = "nametag." + id;
        key.setString(path + ".bone", attribute.bone);
        key.setString(path + ".text", attribute.text);
        key.setBoolean(path + ".visible", attribute.visible);
    }

    public void addModel(String modelId, boolean hitbox, ConfigManager.AnimationMode animationMode, boolean doDamageTint, double clamp, boolean shouldSave) {
        // An unknown blueprint or a missing engine entity returns early, so nothing is saved in
        // those cases either.
        if (ModelEngineAPI.getModelBlueprint(modelId) == null)
            return;

        if (this.modeledEntity == null)
            return;

        // initModel replays stored entries with shouldSave false, so they are not put again.
        if (shouldSave)
            this.models.put(modelId, new ModelAttribute(modelId, hitbox, animationMode, doDamageTint, clamp));

        ActiveModel activeModel = ModelEngineAPI.createActiveModel(modelId);
        activeModel.setAnimationMode(animationMode);
        activeModel.setDamageTint(doDamageTint);
        // Degrees to radians: a stored 90 is applied as about 1.571.
        activeModel.setClamp(Math.toRadians(clamp));
        if (!hitbox) {
            // Keep the entity's existing hitbox instead of the model's
            float width = this.modeledEntity.getWidth();
            float height = this.modeledEntity.getHeight();
            float eye = this.modeledEntity.getEye();
            this.modeledEntity.addActiveModel(activeModel);
            this.modeledEntity.overrideHitbox(width, height, eye);
        } else {
            this.modeledEntity.addActiveModel(activeModel);
        }
        this.modeledEntity.detectPlayers();
    }

    public void removeModel(String modelId) {
        // The stored entry goes even without a live entity, so the model is not rebuilt on the
        // next spawn.
        this.models.remove(modelId);
        if (this.modeledEntity != null)
            this.modeledEntity.removeModel(modelId);
    }

    public void clearModel() {
        // getModels is a view of the map's keys, so live models must be removed before the map is
        // cleared.
        if (this.modeledEntity != null)
            for (String model : this.getModels())
                this.modeledEntity.removeModel(model);
        this.models.clear();
    }

    public void addState(String state, int lerpIn, int lerpOut, double speed, boolean shouldSave) {
        // Applies only to models active on the entity; with no entity nothing is applied or saved.
        if (this.modeledEntity == null)
            return;
        for (String modelId : this.modeledEntity.getAllActiveModel().keySet())
            this.addState(modelId, state, lerpIn, lerpOut, speed, shouldSave);
    }

    public void addState(String modelId, String state, int lerpIn, int lerpOut, double speed, boolean shouldSave) {
        ModelAttribute attribute = this.models.get(modelId);
        // A missing blueprint or animation counts as not looping. Only looping animations
        // are saved. Saving happens before the entity check, so it works before spawn as long as
        // the model is stored.
        ModelBlueprint blueprint = ModelEngineAPI.getModelBlueprint(modelId);
        BlueprintAnimation animation = blueprint == null ? null : blueprint.getAnimation(state);
        boolean isLoop = animation != null && animation.isLoop();
        if (isLoop && shouldSave && attribute != null)
            attribute.states.put(state, new StateAttribute(state, lerpIn, lerpOut, speed));
        if (this.modeledEntity == null)
            return;
        ActiveModel model = this.modeledEntity.getActiveModel(modelId);
        if (model != null)
            model.addState(state, lerpIn, lerpOut, speed);
    }

    public void removeState(String state) {
        if (this.modeledEntity == null)
            return;
        for (String modelId : this.modeledEntity.getAllActiveModel().keySet())
            this.removeState(modelId, state);
    }

    public void removeState(String modelId, String state) {
        // The stored state is dropped even without an entity, so it is not replayed later.
        ModelAttribute attribute = this.models.get(modelId);
        if (attribute != null)
            attribute.states.remove(state);
        if (this.modeledEntity == null)
            return;
        ActiveModel model = this.modeledEntity.getActiveModel(modelId);
        if (model != null)
            model.removeState(state, false);
    }

    public void removeAllState() {
        if (this.modeledEntity == null)
            return;
        // Walks stored model ids, whereas removeState(String) walks active ones.
        for (String modelId : this.models.keySet())
            this.removeAllState(modelId);
    }

    public void removeAllState(String modelId) {
        if (this.modeledEntity == null)
            return;
        ModelAttribute attribute = this.models.get(modelId);
        ActiveModel model = this.modeledEntity.getActiveModel(modelId);
        // The stored states are cleared only when the model is active and stored.
        if (model != null && attribute != null) {
            // Only states that were stored are removed from the live model; states added without
            // saving stay.
            for (String state : attribute.states.keySet())
                model.removeState(state, false);
            attribute.states.clear();
        }
    }

    public void setName(String bone, String text, boolean shouldSave) {
        NametagAttribute attribute = this.nametags.get(bone);
        // A bone with no stored entry gets a new one, kept only when shouldSave is true; saving
        // also forces visible back to true.
        if (attribute == null)
            attribute = new NametagAttribute(bone, text, true);
        if (shouldSave) {
            attribute.text = text;
            attribute.visible = true;
            this.nametags.put(bone, attribute);
        }
        if (this.modeledEntity != null) {
            // With a live entity the name is always shown along with the new text.
            this.modeledEntity.getNametagHandler().setCustomName(bone, text);
            this.modeledEntity.getNametagHandler().setCustomNameVisibility(bone, true);
        }
    }

    public void setShowName(String bone, boolean flag, boolean shouldSave) {
        NametagAttribute attribute = this.nametags.get(bone);
        if (attribute == null)
            attribute = new NametagAttribute(bone, "", flag);
        if (shouldSave) {
            attribute.visible = flag;
            this.nametags.put(bone, attribute);
        }
        if (this.modeledEntity != null)
            this.modeledEntity.getNametagHandler().setCustomNameVisibility(bone, flag);
    }

    public void setLockPitch(boolean lockPitch) {
        this.lockPitch = lockPitch;
        if (this.modeledEntity != null)
            this.modeledEntity.lockPitch(lockPitch);
    }

    public void setLockYaw(boolean lockYaw) {
        this.lockYaw = lockYaw;
        if (this.modeledEntity != null)
            this.modeledEntity.lockYaw(lockYaw);
    }

    public void setStepHeight(double stepHeight) {
        // The field is kept so initModel can apply it on the next spawn; without an entity only
        // the field changes.
        this.stepHeight = stepHeight;
        if (this.modeledEntity != null)
            this.modeledEntity.setStepHeight(stepHeight);
    }

    public Set<String> getModels() {
        // Live view of the stored ids; later changes to models show through it.
        return this.models.keySet();
    }

    private void initModel() {
        // Later calls for the same spawn stop here because isInit is set below.
        if (!this.npc.isSpawned() || this.isInit)
            return;

        // An NPC whose entity is a Player never gets a model.
        if (this.npc.getEntity() instanceof Player)
            return;

        this.isInit = true;
        if (this.modeledEntity == null)
            this.modeledEntity = ModelEngineAPI.createModeledEntity(this.npc.getEntity());
        // Each model is re-added before its states, since addState reaches only models that are
        // already active.
        for (ModelAttribute model : this.models.values()) {
            this.addModel(model.modelId, model.hitbox, model.animationMode, model.doDamageTint, model.clamp, false);
            for (StateAttribute state : model.states.values())
                this.addState(model.modelId, state.state, state.lerpIn, state.lerpOut, state.speed, false);
        }
        // Names go before visibility so an entry saved as hidden ends hidden: setName shows the
        // name, then setShowName applies the stored flag.
        for (NametagAttribute nametag : this.nametags.values()) {
            this.setName(nametag.bone, nametag.text, false);
            this.setShowName(nametag.bone, nametag.visible, false);
        }
        this.modeledEntity.detectPlayers();
        // The model cannot be steered or carry passengers, and the NPC's own entity is hidden
        // behind it.
        this.modeledEntity.getMountHandler().setSteerable(false);
        this.modeledEntity.getMountHandler().setCanCarryPassenger(false);
        this.modeledEntity.setInvisible(true);
        this.modeledEntity.lockPitch(this.lockPitch);
        this.modeledEntity.lockYaw(this.lockYaw);
        // Step height is set on the NPC's entity through the NMS utilities rather than through
        // modeledEntity.
        ModelEngineAPI.api.getNMSUtils().setStepHeight(this.npc.getEntity(), this.stepHeight);
    }

    private void destroyModel() {
        // Acts only while the NPC is spawned, a model was built and the entity is not a Player;
        // otherwise modeledEntity is left as it is.
        if (!this.npc.isSpawned())
            return;

        if (this.modeledEntity == null || !this.isInit)
            return;

        if (this.npc.getEntity() instanceof Player)
            return;

        this.isInit = false;
        this.modeledEntity.clearModels();
        // The entity is also dropped from the model manager by its UUID, and the field is nulled
        // so the next initModel creates a fresh one.
        ModelEngineAPI.api.getModelManager().removeModeledEntity(this.npc.getEntity().getUniqueId());
        this.modeledEntity = null;
    }

    /**
     * Saved settings for one animation state, replayed through ActiveModel.addState with the same
     * lerp values and speed.
     */
    static class StateAttribute {

        protected String state;
        protected int lerpIn;
        protected int lerpOut;
        protected double speed;

        protected StateAttribute(String state, int lerpIn, int lerpOut, double speed) {
            this.state = state;
            this.lerpIn = lerpIn;
            this.lerpOut = lerpOut;
            this.speed = speed;
        }
    }

    /**
     * Saved settings for one model; states holds the states saved through addState or read by
     * load, one per state name.
     */
    static class ModelAttribute {

        protected String modelId;
        protected boolean hitbox;
        protected ConfigManager.AnimationMode animationMode;
        protected boolean doDamageTint;
        protected double clamp;
        protected final Map<String, StateAttribute> states = new HashMap<>();

        protected ModelAttribute(String modelId, boolean hitbox, ConfigManager.AnimationMode animationMode, boolean doDamageTint, double clamp) {
            this.modelId = modelId;
            this.hitbox = hitbox;
            this.animationMode = animationMode;
            this.doDamageTint = doDamageTint;
            this.clamp = clamp;
        }
    }

    /**
     * Saved text and visibility for the nametag of one bone; setName and setShowName update it in
     * place.
     */
    static class NametagAttribute {

        protected String bone;
        protected String text;
        protected boolean visible;

        protected NametagAttribute(String bone, String text, boolean visible) {
            this.bone = bone;
            this.text = text;
            this.visible = visible;
        }
    }
}
