/*
 * Runtime instance of a model blueprint. It builds a tree of ModelBone objects indexed by bone id,
 * then drives an animation handler and six handlers: renderer, mount, nametag, leash, sub-hitbox
 * and item holder. Until generateModel has run, spawn, destroy, showToPlayer and hideFromPlayer do
 * nothing, and safeRun queues its runnables, which generateModel runs once when it finishes. Each
 * tick updates animations, ticks bones level by level following the blueprint tree, runs animation
 * effects, then updates every handler.
 */
package com.peldalio.modelengine.model;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldalio.modelengine.animation.PriorityHandler;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.animation.AnimationHandler;
import com.peldalio.modelengine.api.animation.blueprint.LoopMode;
import com.peldalio.modelengine.api.animation.property.IAnimationProperty;
import com.peldalio.modelengine.api.animation.state.DefaultStateHandler;
import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.command.annotations.CommandAccessible;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.generator.model.ModelBlueprint;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.AnimationMode;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.handler.ItemHolderHandler;
import com.peldalio.modelengine.api.model.handler.LeashHandler;
import com.peldalio.modelengine.api.model.handler.MountHandler;
import com.peldalio.modelengine.api.model.handler.NametagHandler;
import com.peldalio.modelengine.api.model.handler.RendererHandler;
import com.peldalio.modelengine.api.model.handler.SubHitboxHandler;
import com.peldalio.modelengine.api.utils.config.ConfigProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

@CommandAccessible(ActiveModel.class)
public class ActiveModelImpl implements ActiveModel {

    /**
     * This static field is shared by all instances. updateConfigs reloads it from config, but it
     * affects only models constructed afterwards, because the animationMode initializer copies the
     * value at construction.
     */
    protected static AnimationMode defaultMode = AnimationMode.C;
    public static void updateConfigs() {
        defaultMode = ConfigProperty.ANIMATION_MODE.getAnimationMode();
    }

    private ModeledEntity modeledEntity;
    private final ModelBlueprint blueprint;
    private final AnimationHandler animationHandler;
    private final DefaultStateHandler defaultStateHandler;
    private final RendererHandler rendererHandler;
    private final MountHandler mountHandler;
    private final NametagHandler nametagHandler;
    private final LeashHandler leashHandler;
    private final SubHitboxHandler subHitboxHandler;
    private final ItemHolderHandler itemHolderHandler;
    /**
     * Concurrent map from bone id to bone. Because generateBone recurses, it holds bones at every
     * depth of the tree, and getBoneIndex hands out this live map.
     */
    private final Map<String, ModelBone> boneIndex = Maps.newConcurrentMap();

    private AnimationMode animationMode = defaultMode;
    private boolean canHurt = true;
    private boolean lockPitch = false;
    private boolean lockYaw = false;
    private boolean isSwappable = true;
    /**
     * Stays false until the first generateModel call finishes, and gates spawning, showing, hiding
     * and the safeRun queue.
     */
    private boolean isGenerated;

    private final List<Runnable> queuedTask = new ArrayList<>();

    public ActiveModelImpl(@NotNull ModelBlueprint blueprint) {
        this.blueprint = blueprint;
        // Each handler receives this model before any bone exists. Handlers are only initialized
        // at the end of generateModel.
        animationHandler = new PriorityHandler(this);
        defaultStateHandler = new DefaultStateHandler(this);
        rendererHandler = new RendererHandler(this);
        mountHandler = new MountHandler(this);
        nametagHandler = new NametagHandler(this);
        leashHandler = new LeashHandler(this);
        subHitboxHandler = new SubHitboxHandler(this);
        itemHolderHandler = new ItemHolderHandler(this);
    }

    /**
     * Delay a runnable if the model is not yet generated.
     *
     * @param runnable Runnable.
     */
    @Override
    public void safeRun(Runnable runnable) {
        // Before generation, runnables are queued in order and run later by generateModel. After
        // it, they run immediately on the calling thread.
        if (isGenerated)
            runnable.run();
        else
            queuedTask.add(runnable);
    }

    /**
     * Run every tick.
     */
    @Override
    public void tick() {
        // Animations update first so bones tick with the new pose. Effects run after the bones,
        // and handlers run last so they read the finished state.
        animationHandler.updateAll();
        tickBones();
        animationHandler.tickEffects();

        // Handlers
        rendererHandler.update();
        mountHandler.update();
        nametagHandler.update();
        leashHandler.update();
        subHitboxHandler.update();
        itemHolderHandler.update();
    }

    /**
     * Spawn the model's handlers, if the model is generated.
     */
    @Override
    public void spawn() {
        // Before generation this returns without queuing anything; callers that need a deferred
        // spawn must go through safeRun.
        if (!isGenerated)
            return;

        rendererHandler.spawn();
        mountHandler.spawn();
        nametagHandler.spawn();
        leashHandler.spawn();
        subHitboxHandler.spawn();
        itemHolderHandler.spawn();
    }


    /**
     * Despawn the model's handlers, if the model is generated.
     */
    @Override
    public void destroy() {
        if (!isGenerated)
            return;

        rendererHandler.despawn();
        mountHandler.despawn();
        nametagHandler.despawn();
        leashHandler.despawn();
        subHitboxHandler.despawn();
        itemHolderHandler.despawn();
    }

    @Override
    public ModelBone getBone(String boneId) {
        return boneIndex.get(boneId);
    }

    /**
     * Show the model to specified Player, if Model is generated.
     *
     * @param player Player.
     */
    @Override
    public void showToPlayer(Player player) {
        if (!isGenerated)
            return;

        rendererHandler.spawn(player);
        mountHandler.spawn(player);
        nametagHandler.spawn(player);
        leashHandler.spawn(player);
        subHitboxHandler.spawn(player);
        itemHolderHandler.spawn(player);
    }

    /**
     * Hide the model from specified Player, if Model is generated.
     *
     * @param player Player.
     */
    @Override
    public void hideFromPlayer(Player player) {
        if (!isGenerated)
            return;

        rendererHandler.despawn(player);
        mountHandler.despawn(player);
        nametagHandler.despawn(player);
        leashHandler.despawn(player);
        subHitboxHandler.despawn(player);
        itemHolderHandler.despawn(player);
    }

    /**
     * Set the model's glowing state.
     *
     * @param flag Glowing state.
     */
    @Override
    public void setGlowing(boolean flag) {
        rendererHandler.setGlowing(flag);
    }

    /**
     * Set the model as hurt state.
     *
     * @param flag Hurt state.
     */
    @Override
    public void setHurt(boolean flag) {
        // When canHurt is false, both true and false are ignored, so a tint already applied stays
        // in place.
        if (!canHurt)
            return;

        if (flag) rendererHandler.setHurt();
        else rendererHandler.setWhite();
    }

    /**
     * Generate the model tree.
     */
    @Override
    public void generateModel() {
        // A second call only refreshes the handlers' references. It neither rebuilds bones nor
        // replays queued tasks.
        if (isGenerated) {
            rendererHandler.updateReference();
            mountHandler.updateReference();
            nametagHandler.updateReference();
            leashHandler.updateReference();
            subHitboxHandler.updateReference();
            itemHolderHandler.updateReference();
            return;
        }

        for (String boneId : blueprint.getBones().keySet()) {
            BlueprintBone blueprintBone = blueprint.getBones().get(boneId);
            generateBone(blueprintBone);
        }

        // Idle plays first, then the forced-override spawn animation. One animation update,
        // effects pass and bone tick follow, so the bones have a pose before the handlers
        // initialize.
        playDefaultAnimation(ModelState.IDLE);
        playDefaultAnimation(ModelState.SPAWN);

        animationHandler.updateAll();
        animationHandler.tickEffects();
        tickBones();

        rendererHandler.initialize();
        mountHandler.initialize();
        nametagHandler.initialize();
        leashHandler.initialize();
        subHitboxHandler.initialize();
        itemHolderHandler.initialize();

        // The flag is set before the queue is replayed, so a task that calls safeRun runs directly
        // instead of queuing again. Iterating a copy keeps the loop from failing if a task changes
        // the list.
        isGenerated = true;
        // Run all the queued tasks
        for (Runnable run : new ArrayList<>(queuedTask)) {
            run.run();
        }
        queuedTask.clear();
    }

    /**
     * Forcefully inserts a new blueprint under the parent
     *
     * @param parent         Parent bone id.
     * @param blueprintBone BlueprintBone to insert.
     */
    @Override
    public void forceGenerateBone(String parent, BlueprintBone blueprintBone) {
        // An unknown parent id does nothing. Otherwise the new bone and its children are indexed,
        // attached to the parent and spawned at once, whether or not the model is generated.
        ModelBone parentBone = boneIndex.get(parent);
        if (parentBone == null)
            return;
        ModelBone bone = generateBone(blueprintBone);
        parentBone.addChild(bone);
        bone.spawn();
    }

    /**
     * Remove a bone from this model.
     *
     * @param bone Bone id to remove.
     */
    @Override
    public void removeBone(String bone) {
        // Unknown ids do nothing. A found bone is detached from its parent by its custom id and
        // then destroyed.
        ModelBone remove = boneIndex.remove(bone);
        if (remove != null) {
            ModelBone parent = remove.getParent();
            if (parent != null)
                parent.removeChild(remove.getCustomId());
            remove.destroy();
        }
    }

    /**
     * Try to play default state animation.
     *
     * @param state ModelState.
     */
    @Override
    public void playDefaultAnimation(ModelState state) {
        // IDLE and WALK loop without override, and each stops the other. Each also stops the jump
        // animation, but only while the base entity is on the ground, so a modeled entity must
        // already be set. JUMP loops with override, SPAWN plays once with override, and DEATH
        // holds its last frame. When build returns null, nothing plays.
        switch (state) {
            case IDLE -> {
                IAnimationProperty idleProperty = defaultStateHandler.getProperty(ModelState.IDLE).build(this);
                if (idleProperty == null)
                    return;
                idleProperty.setForceLoopMode(LoopMode.LOOP);
                idleProperty.setForceOverride(false);
                animationHandler.playAnimation(idleProperty, true);
                animationHandler.stopAnimation(defaultStateHandler.getProperty(ModelState.WALK).getAnimation());
                if (getModeledEntity().getBase().isOnGround())
                    animationHandler.stopAnimation(defaultStateHandler.getProperty(ModelState.JUMP).getAnimation());
            }
            case WALK -> {
                IAnimationProperty walkProperty = defaultStateHandler.getProperty(ModelState.WALK).build(this);
                if (walkProperty == null)
                    return;
                walkProperty.setForceLoopMode(LoopMode.LOOP);
                walkProperty.setForceOverride(false);
                animationHandler.playAnimation(walkProperty, true);
                animationHandler.stopAnimation(defaultStateHandler.getProperty(ModelState.IDLE).getAnimation());
                if (getModeledEntity().getBase().isOnGround())
                    animationHandler.stopAnimation(defaultStateHandler.getProperty(ModelState.JUMP).getAnimation());
            }
            case JUMP -> {
                IAnimationProperty jumpProperty = defaultStateHandler.getProperty(ModelState.JUMP).build(this);
                if (jumpProperty == null)
                    return;
                jumpProperty.setForceLoopMode(LoopMode.LOOP);
                jumpProperty.setForceOverride(true);
                animationHandler.playAnimation(jumpProperty, true);
            }
            case SPAWN -> {
                IAnimationProperty spawnProperty = defaultStateHandler.getProperty(ModelState.SPAWN).build(this);
                if (spawnProperty == null)
                    return;
                spawnProperty.setForceLoopMode(LoopMode.ONCE);
                spawnProperty.setForceOverride(true);
                animationHandler.playAnimation(spawnProperty, true);
            }
            case DEATH -> {
                // Every animation is stopped before the death property is built, so the model goes
                // still even when no death animation exists.
                animationHandler.forceStopAllAnimations();
                IAnimationProperty deathProperty = defaultStateHandler.getProperty(ModelState.DEATH).build(this);
                if (deathProperty == null)
                    return;
                deathProperty.setForceLoopMode(LoopMode.HOLD);
                deathProperty.setForceOverride(true);
                animationHandler.playAnimation(deathProperty, true);
            }
            default -> {
            }
        }
    }

    @Override
    public boolean hasAnimations() {
        if (animationHandler == null)
            return false;
        List<IAnimationProperty> animations = animationHandler.getAnimations();
        if (animations == null || animations.isEmpty())
            return false;

        // A finished death animation does not count as playing
        for (IAnimationProperty property : animations) {
            // The method returns true at the first animation that is not a finished death
            // animation. For example, a finished death animation alone gives false, while a
            // finished death animation plus idle gives true.
            if (property.isFinished() && property.getName().equals(defaultStateHandler.getProperty(ModelState.DEATH).getAnimation()))
                continue;
            return true;
        }

        return false;
    }

    /**
     * Current and next bone levels for tickBones. These fields are reused on every call and are
     * left empty when it returns.
     */
    private final Set<BlueprintBone> loopedBones = Sets.newConcurrentHashSet();
    private final Set<BlueprintBone> bufferBones = Sets.newConcurrentHashSet();

    private void tickBones() {
        // Breadth-first walk from the blueprint's bone map. For example, with A having children B
        // and C, and B having child D, the passes tick A, then B and C, then D, and the loop stops
        // once a level has no children. Children are collected before the index lookup, so a
        // blueprint bone with no ModelBone is skipped while its children are still ticked. Order
        // within a level is not fixed.
        loopedBones.addAll(blueprint.getBones().values());

        while (!loopedBones.isEmpty()) {
            for (BlueprintBone bone : loopedBones) {
                bufferBones.addAll(bone.getChildren());
                ModelBone child = boneIndex.get(bone.getName());
                if (child == null)
                    continue;
                child.tick();
            }

            loopedBones.clear();
            loopedBones.addAll(bufferBones);
            bufferBones.clear();
        }
    }

    private ModelBone generateBone(BlueprintBone blueprintBone) {
        // The bone is created through the API's bone reader and indexed by getBoneId(). If two
        // bones share an id, the later one replaces the earlier entry. Recursion builds the tree
        // depth-first and spawns nothing.
        ModelBone bone = ModelEngineAPI.api.getBoneReader().createModelBone(blueprintBone, this);
        boneIndex.put(bone.getBoneId(), bone);

        // Prepare the bone tree; nothing is spawned here.
        for (BlueprintBone child : blueprintBone.getChildren()) {
            bone.addChild(generateBone(child));
        }
        return bone;
    }

    // Getters and Setters
    @Override
    public ModeledEntity getModeledEntity() {
        // This is null until setModeledEntity is called, and the IDLE and WALK cases of
        // playDefaultAnimation dereference it.
        return modeledEntity;
    }

    @Override
    public void setModeledEntity(ModeledEntity modeledEntity) {
        this.modeledEntity = modeledEntity;
    }

    @Override
    public ModelBlueprint getBlueprint() {
        return blueprint;
    }

    @Override
    public AnimationHandler getAnimationHandler() {
        return animationHandler;
    }

    @Override
    public DefaultStateHandler getDefaultStateHandler() {
        return defaultStateHandler;
    }

    @Override
    public RendererHandler getRendererHandler() {
        return rendererHandler;
    }

    @Override
    public MountHandler getMountHandler() {
        return mountHandler;
    }

    @Override
    public NametagHandler getNametagHandler() {
        return nametagHandler;
    }

    @Override
    public LeashHandler getLeashHandler() {
        return leashHandler;
    }

    @Override
    public SubHitboxHandler getSubHitboxHandler() {
        return subHitboxHandler;
    }

    @Override
    public ItemHolderHandler getItemHolderHandler() {
        return itemHolderHandler;
    }

    @Override
    public Map<String, ModelBone> getBoneIndex() {
        return boneIndex;
    }

    @Override
    public AnimationMode getAnimationMode() {
        return animationMode;
    }

    @Override
    public void setAnimationMode(AnimationMode animationMode) {
        this.animationMode = animationMode;
    }

    @Override
    public boolean isCanHurt() {
        return canHurt;
    }

    @Override
    public void setCanHurt(boolean canHurt) {
        this.canHurt = canHurt;
    }

    @Override
    public boolean isLockPitch() {
        return lockPitch;
    }

    @Override
    public void setLockPitch(boolean lockPitch) {
        this.lockPitch = lockPitch;
    }

    @Override
    public boolean isLockYaw() {
        return lockYaw;
    }

    @Override
    public void setLockYaw(boolean lockYaw) {
        this.lockYaw = lockYaw;
    }

    @Override
    public boolean isSwappable() {
        return isSwappable;
    }

    @Override
    public void setSwappable(boolean isSwappable) {
        this.isSwappable = isSwappable;
    }

    @Override
    public boolean isGenerated() {
        return isGenerated;
    }
}
