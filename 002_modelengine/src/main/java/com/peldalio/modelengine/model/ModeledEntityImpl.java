/*
 * Binds a set of active models to one base entity and drives them once per tick. The constructor
 * registers the instance with ModelEngineAPI, wraps the base entity's range manager and its move,
 * look, body-rotation and navigation controls, and caches its location and rotations. Each tick
 * refreshes location and angles from the base, advances the hurt countdown, picks a default state
 * (DEATH, WALK or IDLE), ticks every generated model and syncs glowing. The return value of tick
 * says whether ticking should go on. Models join and leave through add and remove events that
 * listeners can cancel.
 */
package com.peldalio.modelengine.model;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.command.annotations.CommandAccessible;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.events.AddModelEvent;
import com.peldalio.modelengine.api.events.RemoveModelEvent;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.IModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.mount.MountManager;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyMoveController;
import com.peldalio.modelengine.api.nms.entity.wrapper.BodyRotationController;
import com.peldalio.modelengine.api.nms.entity.wrapper.LookController;
import com.peldalio.modelengine.api.nms.entity.wrapper.MoveController;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

@CommandAccessible({
        ModeledEntity.class,
        IModel.class
})
public class ModeledEntityImpl implements ModeledEntity {

    private final BaseEntity<?> base;
    private final RangeManager rangeManager;
    // Keyed by blueprint model id, so a second model with the same id replaces the earlier entry.
    // The map is concurrent, so the loops below do not throw ConcurrentModificationException when
    // models are added or removed meanwhile.
    private final Map<String, ActiveModel> models = Maps.newConcurrentMap();
    private Vector location;

    private final MoveController moveController;
    private final LookController lookController;
    private final BodyRotationController bodyRotationController;
    private final MountManager mountManager;

    private boolean isBaseEntityVisible = true;
    // Countdown driven by hurt() and tickHurt(): at 10 it turns hurt on, at 0 it turns hurt off,
    // and below 0 nothing happens.
    private int hurtTick;

    private float headYaw;
    private float headPitch;
    private float bodyYaw;
    // When true, tick() stops refreshing the three angles above, so bones keep the last values
    // read.
    private boolean modelRotationLock = false;

    private ModelState state;
    private boolean isGlowing;

    // Set only at the end of the constructor, but the instance is registered with the API before
    // its fields exist. A tick that arrives earlier sees false and returns without touching them.
    private final boolean isInitialized;

    public ModeledEntityImpl(BaseEntity<?> entity) {
        this.base = entity;
        ModelEngineAPI.registerModeledEntity(base, this);

        location = base.getLocation().toVector();
        rangeManager = base.wrapRangeManager(this);
        mountManager = new MountManager(this);

        moveController = base.wrapMoveControl();
        lookController = base.wrapLookControl();
        bodyRotationController = base.wrapBodyRotationControl();
        base.wrapNavigation();

        // Needs bodyRotationController, which is assigned above. No model is attached yet, so
        // setState only records SPAWN; it gets through the check because state starts null.
        getRotations();
        setState(ModelState.SPAWN);

        isInitialized = true;
    }

    @Override
    public boolean tick() {
        if (!isInitialized) {
            return true;
        }

        location = base.getLocation().toVector();
        if (!modelRotationLock) {
            getRotations();
        }

        tickHurt();

        if (base.isDead())
            setState(ModelState.DEATH);
        else
            manualSetDefaultStates();

        for (ActiveModel model : models.values()) {
            if (model.isGenerated())
                model.tick();
        }
        detectGlowingState();

        // Keeps ticking while the base is alive. After death it goes on only while some model
        // reports animations, so a dead entity with no models returns false.
        return !base.isDead() || getAnimationState(true);
    }

    @Override
    public void destroy() {
        for (ActiveModel model : models.values())
            model.destroy();
        models.clear();
    }

    @Override
    public void setStepHeight(double height) {
        base.setStepHeight(height);
    }

    @Override
    public void setRenderRadius(int radius) {
        rangeManager.setRenderDistance(radius);
    }

    @Override
    public void setBaseEntityVisible(boolean flag) {
        // Returns early when nothing changes, so spawn or despawn packets go out only on a real
        // toggle.
        if (this.isBaseEntityVisible == flag)
            return;

        this.isBaseEntityVisible = flag;
        if (flag)
            base.broadcastSpawnPacket();
        else
            base.broadcastDespawnPacket();
    }

    @Override
    public void showToPlayer(Player player) {
        for (ActiveModel model : models.values())
            model.showToPlayer(player);
    }

    @Override
    public void hideFromPlayer(Player player) {
        for (ActiveModel model : models.values())
            model.hideFromPlayer(player);
    }

    @Override
    public void hurt() {
        // Restarts the countdown. The next tick sees 10 and sets the hurt flag, and the eleventh
        // tick sees 0 and clears it.
        this.hurtTick = 10;
    }

    @Override
    public void addModel(ActiveModel model, boolean overrideHitbox) {
        // A model that is not swappable is ignored, and that includes one already attached,
        // because attaching clears the flag below.
        if (!model.isSwappable())
            return;

        try {
            AddModelEvent event = new AddModelEvent(this, model);
            event.setOverrideHitbox(overrideHitbox);
            // Listeners may cancel the add or change the hitbox choice, which is why
            // isOverrideHitbox is read back after the call.
            ModelEngineAPI.callEvent(event);
            if (event.isCancelled()) {
                return;
            }

            model.setSwappable(false);
            model.setModeledEntity(this);
            models.put(model.getBlueprint().getModelId(), model);
            model.generateModel();
            model.setGlowing(isGlowing);
            if (event.isOverrideHitbox())
                base.setHitbox(model.getBlueprint().getMainHitbox());
        } catch (Throwable t) {
            // If attaching fails, the map entry is removed by value and the model is made
            // swappable again so it can be retried.
            t.printStackTrace();
            models.values().remove(model);
            model.setSwappable(true);
        }
    }

    @Override
    public ActiveModel removeModel(String modelId) {

        // Do they have this model equipped?
        ActiveModel model = models.get(modelId);
        if (model == null)
            return null;

        // Should we allow the removal?
        RemoveModelEvent event = new RemoveModelEvent(this, model);
        // Returns null both for an unknown id and for a cancelled removal. The removed model is
        // handed back without destroy() being called on it.
        ModelEngineAPI.callEvent(event);
        if (event.isCancelled())
            return null;

        // Okay, since we didn't get cancelled, we'll remove the model then
        return models.remove(modelId);
    }

    @Override
    public ActiveModel getModel(String modelId) {
        return models.get(modelId);
    }

    @Override
    public boolean getAnimationState(boolean haveAnimation) {
        for (ActiveModel model : models.values()) {
            if (model.hasAnimations() == haveAnimation)
                return true;
        }
        return false;
    }

    @Override
    public void setState(ModelState state) {
        // Unchanged states are skipped, so setting WALK or IDLE again each tick does not restart
        // the default animation.
        if (this.state == state)
            return;

        this.state = state;
        for (ActiveModel model : models.values())
            model.playDefaultAnimation(state);
    }

    private void tickHurt() {
        // hurtTick starts at 0, so the first tick clears hurt on generated models and leaves the
        // counter at -1, where it stays until hurt() is called.
        if (hurtTick < 0)
            return;

        switch (hurtTick) {
            case 0 -> {
                for (ActiveModel model : models.values()) {
                    if (model.isGenerated())
                        model.setHurt(false);
                }
            }
            case 10 -> {
                for (ActiveModel model : models.values()) {
                    if (model.isGenerated())
                        model.setHurt(true);
                }
            }
        }
        hurtTick--;
    }

    private void detectGlowingState() {
        if (this.isGlowing == base.isGlowing())
            return;

        // Flipping the cached flag whenever it differs from the base amounts to copying the base
        // value. Only generated models are updated here; addModel applies the flag to new ones.
        this.isGlowing = !this.isGlowing;
        for (ActiveModel model : models.values())
            if (model.isGenerated())
                model.setGlowing(this.isGlowing);
    }

    private void getRotations() {
        bodyRotationController.tick(); // Get calculation rotation for the head and body

        this.headYaw = bodyRotationController.getYHeadRot();
        this.headPitch = bodyRotationController.getXHeadRot();
        this.bodyYaw = bodyRotationController.getYBodyRot();
    }

    private void manualSetDefaultStates() {
        if (moveController instanceof EmptyMoveController controller) {
            if (base.isMoving()) {
                controller.resetIdleDelay();
                setState(ModelState.WALK);
            } else
                setState(controller.tickIdleDelay() ? ModelState.IDLE : ModelState.WALK);
        }
    }

    @Override
    public BaseEntity<?> getBase() {
        return base;
    }

    @Override
    public RangeManager getRangeManager() {
        return rangeManager;
    }

    @Override
    public Map<String, ActiveModel> getModels() {
        // Returns the live map, not a copy, and changes made through it skip the add and remove
        // events.
        return models;
    }

    @Override
    public Vector getLocation() {
        return location;
    }

    @Override
    public MoveController getMoveController() {
        return moveController;
    }

    @Override
    public LookController getLookController() {
        return lookController;
    }

    @Override
    public BodyRotationController getBodyRotationController() {
        return bodyRotationController;
    }

    @Override
    public MountManager getMountManager() {
        return mountManager;
    }

    @Override
    public boolean isBaseEntityVisible() {
        return isBaseEntityVisible;
    }

    @Override
    public float getHeadYaw() {
        return headYaw;
    }

    @Override
    public float getHeadPitch() {
        return headPitch;
    }

    @Override
    public float getBodyYaw() {
        return bodyYaw;
    }

    @Override
    public boolean isModelRotationLock() {
        return modelRotationLock;
    }

    @Override
    public void setModelRotationLock(boolean modelRotationLock) {
        this.modelRotationLock = modelRotationLock;
    }

    @Override
    public ModelState getState() {
        return state;
    }
}
