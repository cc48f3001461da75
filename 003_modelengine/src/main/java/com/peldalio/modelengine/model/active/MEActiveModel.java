/*
 * Runs one blueprint-built model on a modeled entity. generatePartEntities must run first: it
 * loads the blueprint, builds one part per entry in its bone map and lets each part build its
 * children. It also registers each part in the index under its custom or part id. Each tick
 * updates the body and head yaw, orders the active animation states and passes a copy of that
 * order to every part in parts. setState and setDefaultState turn movement events into entries in
 * the inherited states map, and the tint, enchant and lookup methods find parts by index key.
 */
package com.peldalio.modelengine.model.active;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.generator.ModelBlueprint;
import com.peldalio.modelengine.api.generator.blueprint.Bone;
import com.peldalio.modelengine.api.model.AbstractActiveModel;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.model.part.MEBasePartEntity;
import com.peldalio.modelengine.model.part.MEHandEntity;
import com.peldalio.modelengine.model.part.MEMountEntity;
import com.peldalio.modelengine.model.part.MEPartEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class MEActiveModel extends AbstractActiveModel {

    /**
     * Keyed by custom id when one is set, else by part id, so a later part with the same key
     * replaces the earlier one. Holds whatever addToIndex receives, while parts holds only the
     * parts created directly in generatePartEntities.
     */
    private final Map<String, PartEntity> index = new ConcurrentHashMap<>();
    private final List<PartEntity> parts = new ArrayList<>();
    /**
     * Scratch lists that generateOrder rebuilds every tick; out holds fading states until they are
     * appended after the others.
     */
    private final List<StateProperty> order = new ArrayList<>();
    private final List<StateProperty> out = new ArrayList<>();

    private final Color dmgColor = Color.fromRGB(Integer.parseInt("FF6666", 16));

    public MEActiveModel(String modelId) {
        super(modelId);
    }

    @Override
    public void tick() {
        // While walking, the body faces the entity's own body angle; otherwise updateBodyAngle
        // lets it trail the yaw.
        if (entity.isWalking())
            bodyAngle = entity.getBodyAngle();
        updateBodyAngle();
        updateHeadAngle();
        // The order is built once per tick. Each part gets its own copy, so a part that changes
        // its list cannot affect the other parts or the next rebuild.
        generateOrder();
        for (PartEntity part : parts) {
            part.tick(new ArrayList<>(order));
            if (canTint()) {
                // The damage colour is set when the hurt tick reads 9 and cleared to null at 0; on
                // other ticks the colour is left as it is.
                if (entity.getHurtTick() == 0) {
                    part.setColor(null);
                } else if (entity.getHurtTick() == 9) {
                    part.setColor(dmgColor);
                }
            }
        }

        // Drops every state that has no animation or whose incrementFrame returns false, so
        // finished states leave the map after frames advance.
        states.keySet().removeIf(key -> states.get(key).getAnimation() == null || !states.get(key).incrementFrame());
    }

    @Override
    public void setState(ActiveModel.ModelState state) {

        String oldState = null;
        String newState = null;
        // A null state name falls back to the config default in every branch; JUMP, LAND and DEATH
        // return before the shared add at the end.
        switch (state) {
            case JUMP:
                String name = jump == null ? ModelEngineAPI.api.getConfigManager().jump : jump;

                StateProperty property = new StateProperty(name, blueprint.getAnimation(name), 3, 3);
                property.setLoop(true);
                property.setOverride(true);

                addState(property);
                return;
            case LAND:
                name = jump == null ? ModelEngineAPI.api.getConfigManager().jump : jump;

                // LAND only removes the jump state, with replace set to false.
                removeState(name, false);
                return;

            case DEATH:
                name = death == null ? ModelEngineAPI.api.getConfigManager().death : death;

                property = new StateProperty(name, blueprint.getAnimation(name), 2, 0);
                property.setLoop(false);
                property.setOverride(true);

                // Death clears every other state so only the death animation remains; canRemove
                // turns true once it leaves the map.
                deathState = true;
                states.clear();
                addState(property);

                return;
            case WALK:
                oldState = idle == null ? ModelEngineAPI.api.getConfigManager().idle : idle;
                newState = walk == null ? ModelEngineAPI.api.getConfigManager().walk : walk;
                break;
            case IDLE:
                oldState = walk == null ? ModelEngineAPI.api.getConfigManager().walk : walk;
                newState = idle == null ? ModelEngineAPI.api.getConfigManager().idle : idle;
                break;
            default:
                break;
        }

        // WALK and IDLE swap states: the other movement state is removed before the looping new
        // one is added.
        if (oldState != null)
            removeState(oldState, true);

        StateProperty property2 = new StateProperty(newState, blueprint.getAnimation(newState), 7, 0);
        property2.setLoop(true);
        addState(property2);
    }

    @Override
    public void setDefaultState(ActiveModel.ModelState state, String stateName) {
        if (state == null) return;
        String oldState = null;
        String newState = null;
        switch (state) {
            case IDLE:
                oldState = idle == null ? ModelEngineAPI.api.getConfigManager().idle : idle;
                idle = stateName == null ? ModelEngineAPI.api.getConfigManager().idle : stateName;
                newState = idle;
                break;
            case WALK:
                oldState = walk == null ? ModelEngineAPI.api.getConfigManager().walk : walk;
                walk = stateName == null ? ModelEngineAPI.api.getConfigManager().walk : stateName;
                newState = walk;
                break;
            case DEATH:
                oldState = death == null ? ModelEngineAPI.api.getConfigManager().death : death;
                death = stateName == null ? ModelEngineAPI.api.getConfigManager().death : stateName;
                newState = death;
                break;
            case JUMP:
                oldState = jump == null ? ModelEngineAPI.api.getConfigManager().jump : jump;
                jump = stateName == null ? ModelEngineAPI.api.getConfigManager().jump : stateName;
                newState = jump;
                break;
            default:
                break;
        }

        // The state is removed under its previous name and re-added under the new one, so renaming
        // a default replaces the running animation. A null stateName resets the default to the
        // config value.
        removeState(oldState, true);

        StateProperty property = new StateProperty(newState, blueprint.getAnimation(newState), 7, 0);
        property.setLoop(true);
        addState(property);
    }

    @Override
    public void generatePartEntities() {
        blueprint = ModelBlueprint.getBlueprint(modelId);
        Map<String, ? extends Bone> boneMap = blueprint.getBoneMap();
        for (String boneId : boneMap.keySet()) {
            Bone bone = boneMap.get(boneId);
            Vector pos = new Vector(bone.getLocalOffsetX(), bone.getLocalOffsetY(), bone.getLocalOffsetZ());
            EulerAngle rot = new EulerAngle(bone.getLocalRotationX(), bone.getLocalRotationY(), bone.getLocalRotationZ());
            PartEntity part = null;
            // An item model id of 0 means the bone has no item model of its own. The mount,
            // item_right and item_left options are then tested in that order, and the first match
            // picks the part type.
            int model = blueprint.getItemModelId(boneId);
            if (model == 0) {
                if (bone.getOption("mount")) {
                    part = new MEMountEntity(this, boneId, pos, rot, null);
                    // The mount part is also handed to setMountEntity, besides being indexed like
                    // the others.
                    setMountEntity(part);
                } else if (bone.getOption("item_right")) {
                    part = new MEHandEntity.Right(this, blueprint, boneId, pos, rot, null);
                } else if (bone.getOption("item_left")) {
                    part = new MEHandEntity.Left(this, blueprint, boneId, pos, rot, null);
                } else {
                    part = new MEBasePartEntity(this, blueprint, boneId, pos, rot, null);
                }
            } else {
                part = new MEPartEntity(this, blueprint, boneId, model, pos, rot, null);
            }

            part.setSmall(bone.getOption("small"));
            // Each part is initialized and registered before its children are generated from the
            // bone's child bones.
            part.initialize();
            parts.add(part);
            addToIndex(part);
            part.generatePartEntities(blueprint, this, bone.getChildren());
        }
    }

    @Override
    public void addToIndex(PartEntity part) {
        index.put(part.getCustomId() != null ? part.getCustomId() : part.getPartId(), part);
    }

    @Override
    public void removeFromIndex(PartEntity part) {
        // The two-argument remove deletes the entry only while the key still maps to this same
        // part, so a newer part under that key stays indexed.
        index.remove(part.getCustomId() != null ? part.getCustomId() : part.getPartId(), part);
    }

    @Override
    public void clearModel() {
        for (PartEntity part : parts)
            part.clearModel();
    }

    @Override
    public void showModel(Player player) {
        for (PartEntity part : parts)
            part.showModel(player);
    }

    @Override
    public void hideModel(Player player) {
        for (PartEntity part : parts)
            part.hideModel(player);
    }

    @Override
    public void setTint(org.bukkit.Color color, String id, boolean isExact) {
        for (String key : index.keySet()) {
            // A null id selects every part. Otherwise a key matches when it equals id ignoring
            // case, or, when isExact is false, when it contains the lower-cased id. For example,
            // "Arm" matches key "left_arm" but not "LEFT_ARM".
            if (id != null && !id.equalsIgnoreCase(key) && (isExact || !key.contains(id.toLowerCase())))
                continue;

            index.get(key).setDefaultColor(color);
        }
    }

    @Override
    public void setEnchant(boolean enchant, String id, boolean isExact) {
        for (String key : index.keySet()) {
            if (id != null && !id.equalsIgnoreCase(key) && (isExact || !key.contains(id.toLowerCase())))
                continue;

            index.get(key).setEnchant(enchant);
        }
    }

    @Override
    public void petrify() {
        // After petrify, parts is empty, so later tick, clearModel, showModel and hideModel calls
        // reach no part.
        for (PartEntity part : parts)
            part.petrify();
        parts.clear();
        entity.removeModel(modelId);
    }

    @Override
    public PartEntity getPartEntity(String partId) {
        for (String key : index.keySet()) {
            // Linear scan that ignores case; when no key matches, the inherited lookup decides the
            // result.
            if (partId.equalsIgnoreCase(key)) {
                return index.get(key);
            }
        }
        return super.getPartEntity(partId);
    }

    @Override
    public List<PartEntity> getPartEntities(String partId, boolean isExact) {
        List<PartEntity> list = new ArrayList<>();
        // An empty or null id returns an empty list, unlike setTint, where null selects every
        // part.
        if (partId == null || partId.isEmpty()) {
            return list;
        }
        for (String key : index.keySet()) {
            if (partId.equalsIgnoreCase(key) || (!isExact && key.contains(partId.toLowerCase()))) {
                list.add(index.get(key));
            }
        }
        return list;
    }

    @Override
    public boolean canRemove() {
        // True only after a DEATH state was set and the death animation has left the states map.
        return deathState && !states.containsKey(death != null ? death : ModelEngineAPI.api.getConfigManager().death);
    }

    private void generateOrder() {

        order.clear();
        out.clear();

        // States are visited in the blueprint animation map's iteration order, and states whose
        // names are missing from that map are skipped.
        for (String state : getBlueprint().getAnimationMap().keySet()) {

            if (!states.containsKey(state)) continue;

            StateProperty property = states.get(state);
            switch (property.getStage()) {
                case CORE:
                case LERP_IN:
                    order.add(property);
                    break;
                // LERP_OUT states are collected separately so they end up after all CORE and
                // LERP_IN states; other stages are not passed to parts.
                case LERP_OUT:
                    out.add(property);
                    break;
            }
        }

        order.addAll(out);
    }

    private void updateBodyAngle() {
        if (this.getModeledEntity().isWalking()) return;
        double cha = entity.getEntity().getLocation().getYaw();
        double corrected = Math.toRadians(cha);
        double diff = angleDiff(corrected, bodyAngle);
        // The body angle is kept within clampA of the current yaw in radians; adding tPi before %
        // wraps a small negative result to a positive one.
        bodyAngle = corrected + clampf(diff, -clampA, clampA);
        bodyAngle = (bodyAngle + tPi) % tPi;
    }

    private void updateHeadAngle() {
        double cha = entity.getEntity().getLocation().getYaw();
        double corrected = Math.toRadians(cha);
        double diff = angleDiff(bodyAngle, corrected);
        // The head follows the yaw but stays within clampA of the body angle, then wraps the same
        // way.
        headAngle = bodyAngle + clampf(diff, -clampA, clampA);
        headAngle = (headAngle + tPi) % tPi;
    }
}
