/*
 * Runs one animated model attached to an entity: it builds part entities from a blueprint, keeps
 * them in a list for per-tick work and in a map for lookup by id, and advances animation states.
 * Each tick() first updates the body and head angles, then orders the active state properties,
 * passes a copy of that order to every part along with the hurt tint, and finally drops states
 * whose frame advance reports they are finished. setState and setDefaultState swap looping or
 * one-shot animations in the inherited states map. generatePartEntities loads the blueprint that
 * setState and generateOrder read.
 */
package com.peldalio.modelengine.model;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.AbstractActiveModel;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.entity.Player;

public class MEActiveModel extends AbstractActiveModel {

    /**
     * Keyed by the part's custom id when it has one, otherwise its part id; a second part with the
     * same key replaces the first here but both stay in parts.
     */
    private final Map<String, PartEntity> index = new ConcurrentHashMap<>();
    private final List<PartEntity> parts = new ArrayList<>();
    /**
     * Scratch lists rebuilt by generateOrder on every tick; each part is handed a fresh copy, so
     * clearing them next tick does not change a list a part was given.
     */
    private final List<StateProperty> order = new ArrayList<>();
    private final List<StateProperty> out = new ArrayList<>();

    /**
     * Tint shown while hurt, parsed from a hex string as a base-16 integer.
     */
    private final Color dmgColor = Color.fromRGB(Integer.parseInt("FF6666", 16));

    public MEActiveModel(String modelId) {
        super(modelId);
    }

    public void tick() {

        // While walking, the body angle is taken from the entity, and updateBodyAngle returns
        // early.
        if (entity.isWalking())
            bodyAngle = entity.getBodyAngle();

        updateBodyAngle();
        updateHeadAngle();

        generateOrder();

        // Iterates a copy so that adding or removing parts during a part's tick does not throw
        // ConcurrentModificationException.
        for (PartEntity part : new ArrayList<>(parts)) {
            part.tick(new ArrayList<>(order));
            if (canTint()) {
                // The hurt counter is tinted at 9 and cleared at 0, so the colour set at 9 stays
                // until the counter reaches 0.
                if (entity.getHurtTick() == 0)
                    part.setColor(null);
                else if (entity.getHurtTick() == 9)
                    part.setColor(dmgColor);
            }
        }

        // A state is dropped when its property is gone, its animation is missing, or
        // incrementFrame returns false, which ends non-looping animations.
        states.keySet().removeIf(s -> {
            StateProperty property = states.get(s);
            return property == null || property.getAnimation() == null || !property.incrementFrame();
        });
    }

    /**
     * LAND only removes the jump animation. DEATH, JUMP and SPAWN each add a one-off override
     * state and return. Only IDLE and WALK fall through to remove the other one and add themselves
     * as a looping state.
     */
    public void setState(ActiveModel.ModelState state) {
        String removeName = null;
        String animName = null;
        StateProperty sp;

        switch (state) {
            case LAND -> {
                removeName = getDefaultState(ActiveModel.ModelState.JUMP);
                removeState(removeName, false);
                return;
            }
            case IDLE -> {
                removeName = getDefaultState(ActiveModel.ModelState.WALK);
                animName = getDefaultState(ActiveModel.ModelState.IDLE);
            }
            case WALK -> {
                removeName = getDefaultState(ActiveModel.ModelState.IDLE);
                animName = getDefaultState(ActiveModel.ModelState.WALK);
            }
            case DEATH -> {
                animName = getDefaultState(ActiveModel.ModelState.DEATH);
                sp = new StateProperty(animName, blueprint.getAnimation(animName), 2, 0);
                sp.setLoop(false);
                sp.setOverride(true);
                deathState = true;
                // Death replaces every running state, so only the death animation plays; canRemove
                // later checks that it has finished.
                states.clear();
                addState(sp);
                return;
            }
            case JUMP -> {
                animName = getDefaultState(ActiveModel.ModelState.JUMP);
                sp = new StateProperty(animName, blueprint.getAnimation(animName), 3, 3);
                sp.setLoop(true);
                sp.setOverride(true);
                addState(sp);
                return;
            }
            case SPAWN -> {
                animName = getDefaultState(ActiveModel.ModelState.SPAWN);
                sp = new StateProperty(animName, blueprint.getAnimation(animName), 0, 7);
                sp.setLoop(false);
                sp.setOverride(true);
                addState(sp);
                return;
            }
        }
        if (removeName != null)
            removeState(removeName, true);
        sp = new StateProperty(animName, blueprint.getAnimation(animName), 7, 0);
        sp.setLoop(true);
        addState(sp);

    }

    /**
     * A null state restores the configured default. If the old default animation is currently
     * playing, it is swapped at once for the new one as a looping state.
     */
    public void setDefaultState(ActiveModel.ModelState orig, String state) {
        if (orig == null)
            return;
        String originalName = getDefaultState(orig);
        String newName = state == null ? ModelEngineAPI.api.getConfigManager().defaultStates.get(orig) : state;
        defaultStates.put(orig, newName);
        if (originalName != null && states.containsKey(originalName)) {
            removeState(originalName, true);
            StateProperty sp = new StateProperty(newName, blueprint.getAnimation(newName), 7, 0);
            sp.setLoop(true);
            addState(sp);
        }
    }

    /**
     * Only the top-level bones are handled here; each part builds its own child bones through
     * part.generatePartEntities. Every part is configured and initialized before it is registered
     * in the list and index.
     */
    public void generatePartEntities() {
        blueprint = ModelEngineAPI.getModelBlueprint(modelId);
        Map<String, BlueprintBone> bones = blueprint.getBones();
        for (String partId : bones.keySet()) {

            BlueprintBone bone = bones.get(partId);

            int dataId = bone.getItemId();
            PartEntity part;

            part = ModelEngineAPI.generatePartEntity(this, bone);
            // An item id of -1 leaves the part's data id unset.
            if (dataId != -1)
                part.setDataId(dataId);

            part.setSmall(bone.getOption("small"));
            part.setActiveModel(this);
            part.setPartId(partId);
            part.setHead(bone.getOption("head"));

            part.initialize();

            addPart(part);
            addToIndex(part);

            part.generatePartEntities(blueprint, this, bone.getChildren());
        }
    }

    public void addPart(PartEntity partEntity) {
        parts.add(partEntity);
    }

    public void removePart(PartEntity partEntity) {
        parts.remove(partEntity);
    }

    public void addToIndex(PartEntity partEntity) {
        index.put(partEntity.getCustomId() != null ? partEntity.getCustomId() : partEntity.getPartId(), partEntity);

    }

    /**
     * The two-argument remove deletes the entry only if the key still maps to this exact part, so
     * a different part under the same key is kept.
     */
    public void removeFromIndex(PartEntity partEntity) {
        index.remove(partEntity.getCustomId() != null ? partEntity.getCustomId() : partEntity.getPartId(), partEntity);
    }

    public void clearModel() {
        for (PartEntity part : parts)
            part.clearModel();
        parts.clear();
        index.clear();
    }

    public void showModel(Player player) {

        for (PartEntity part : parts)
            part.showModel(player);
    }

    public void hideModel(Player player) {

        for (PartEntity part : parts)
            part.hideModel(player);
    }

    /**
     * A null partId matches every part. Otherwise a key matches if it is equal ignoring case or,
     * when not exact, if it contains the lowercased partId. That contains check is case-sensitive
     * on the key, so "Arm" matches "left_arm" but not "Left_Arm".
     */
    public void setTint(Color color, String partId, boolean exactMatch) {
        for (String pId : index.keySet()) {
            if (partId == null || partId.equalsIgnoreCase(pId) || (!exactMatch && pId.contains(partId.toLowerCase())))
                index.get(pId).setDefaultColor(color);
        }
    }

    public void setEnchant(boolean enchanted, String partId, boolean exactMatch) {
        for (String pId : index.keySet()) {
            if (partId == null || partId.equalsIgnoreCase(pId) || (!exactMatch && pId.contains(partId.toLowerCase())))
                index.get(pId).setEnchant(enchanted);
        }
    }

    public void petrify() {
        for (PartEntity part : parts)
            part.petrify();
        parts.clear();
        entity.removeModel(modelId);
    }

    /**
     * Scans the index ignoring case and falls back to the superclass lookup when nothing matches.
     */
    public PartEntity getPartEntity(String partId) {
        for (String pId : index.keySet()) {
            if (partId.equalsIgnoreCase(pId))
                return index.get(pId);
        }
        return super.getPartEntity(partId);
    }

    /**
     * A null or empty partId yields an empty list. The matching rules are the same as in setTint,
     * except that null does not match everything.
     */
    public List<PartEntity> getPartEntities(String partId, boolean exactMatch) {
        List<PartEntity> result = new ArrayList<>();
        if (partId != null && !partId.isEmpty()) {
            for (String pId : index.keySet()) {
                if (partId.equalsIgnoreCase(pId))
                    result.add(index.get(pId));
                else if (exactMatch) {
                    // do nothing
                } else if (pId.contains(partId.toLowerCase()))
                    result.add(index.get(pId));
            }
        }
        return result;
    }

    public Map<String, PartEntity> getPartEntities() {
        return index;
    }

    /**
     * A per-model override wins; otherwise the name comes from the configured defaults.
     */
    public String getDefaultState(ActiveModel.ModelState state) {
        return defaultStates.containsKey(state) ? defaultStates.get(state) : ModelEngineAPI.api.getConfigManager().defaultStates.get(state);
    }

    /**
     * True once death has started and tick has dropped the finished death animation from states.
     */
    public boolean canRemove() {
        return deathState && !states.containsKey(getDefaultState(ActiveModel.ModelState.DEATH));
    }

    /**
     * Walks the states in the blueprint's animation order, skipping those not in the blueprint.
     * CORE and LERP_IN states go first and LERP_OUT states are appended after them; other stages
     * are left out.
     */
    private void generateOrder() {
        order.clear();
        out.clear();
        for (String state : getBlueprint().getAnimations().keySet()) {
            StateProperty stateProperty = states.get(state);
            if (stateProperty == null)
                continue;

            switch (stateProperty.getStage()) {
                case CORE, LERP_IN -> order.add(stateProperty);
                case LERP_OUT -> out.add(stateProperty);
            }
        }

        order.addAll(out);
    }

    private void updateBodyAngle() {
        if (getModeledEntity().isWalking())
            return;
        double yaw = Math.toRadians(entity.getEntity().getLocation().getYaw());

        // The angle difference, limited to ±clampA, is added to the yaw and the sum is wrapped
        // with tPi, so a standing body follows the look direction only within that limit.
        bodyAngle = (yaw + clampf(angleDiff(yaw, bodyAngle), -clampA, clampA) + tPi) % tPi;
    }

    private void updateHeadAngle() {
        double yaw = Math.toRadians(entity.getEntity().getLocation().getYaw());

        // Runs after updateBodyAngle so the head is limited to ±clampA around the freshly updated
        // body angle.
        headAngle = (bodyAngle + clampf(angleDiff(bodyAngle, yaw), -clampA, clampA) + tPi) % tPi;
    }
}
