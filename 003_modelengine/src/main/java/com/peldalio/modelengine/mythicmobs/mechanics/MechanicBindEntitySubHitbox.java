/*
 * Resolves a model id and a part id from the skill line, finds that part on the caster's modeled
 * entity and, when the part is a sub-hitbox, binds the target to its hitbox or unbinds it. The
 * options are read once in the constructor, but the placeholders are resolved on every cast
 * against the caster and the target, so each cast may pick a different model or part. Each missing
 * piece returns false before the hitbox is touched.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IHitbox;
import com.peldalio.modelengine.model.part.MESubHitboxEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import org.bukkit.entity.LivingEntity;

/**
 * Binds the target to a sub-hitbox of the caster's model, so it moves with that hitbox and is
 * removed with the model's entity; with remove set, it unbinds the target again.
 */
public class MechanicBindEntitySubHitbox extends SkillMechanic implements ITargetedEntitySkill {

    /**
     * Both ids stay null when the line gives none of their keys, and castAtEntity then returns
     * false.
     */
    private final PlaceholderString modelId;
    private final PlaceholderString partId;
    private final boolean remove;

    public MechanicBindEntitySubHitbox(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        partId = mlc.getPlaceholderString(new String[] {"p", "pid", "part", "partid"}, null);
        // Binding is the default; remove or unbind set to true reverses the action.
        remove = mlc.getBoolean(new String[] {"r", "remove", "unbind"}, false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        LivingEntity bukkitTarget = (LivingEntity) BukkitAdapter.adapt(target);
        // The caster's model is found by its UUID; a caster that is not a modeled entity gives
        // null.
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(data.getCaster().getEntity().getUniqueId());

        String modelId = this.modelId == null ? null : this.modelId.get(data, target);
        String partId = this.partId == null ? null : this.partId.get(data, target);

        if (modeledEntity == null || modelId == null || partId == null)
            return false;

        ActiveModel activeModel = modeledEntity.getActiveModel(modelId);
        if (activeModel == null)
            return false;
        PartEntity part = activeModel.getPartEntity(partId);
        // Only a sub-hitbox part has a hitbox to bind to.
        if (!(part instanceof MESubHitboxEntity))
            return false;

        IHitbox hitbox = ((MESubHitboxEntity) part).getHitbox();
        // One flag picks the direction on the same hitbox, and the result is true either way.
        if (remove)
            hitbox.unbindEntity(bukkitTarget);
        else
            hitbox.bindEntity(bukkitTarget);
        return true;
    }
}
