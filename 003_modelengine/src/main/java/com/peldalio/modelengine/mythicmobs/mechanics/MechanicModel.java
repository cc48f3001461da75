package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.util.ConfigManager;

import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.INoTargetSkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import org.bukkit.entity.Entity;

/**
 * Adds a model to the caster, making the caster a modeled entity if it is not one yet, or with
 * remove set, takes the model off again.
 */
public class MechanicModel extends SkillMechanic implements INoTargetSkill {

    private final PlaceholderString modelId;
    private final boolean remove;
    private final boolean hitbox;
    private final boolean invisible;
    private final boolean damageTint;
    private final boolean drive;
    private final boolean ride;
    private final String animationMode;

    public MechanicModel(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        remove = mlc.getBoolean(new String[] {"r", "remove"}, false);
        // The options follow the citizens trait's addModel: the model's hitbox by default, the
        // entity hidden under the model and a red flash on damage.
        hitbox = mlc.getBoolean(new String[] {"h", "hitbox"}, true);
        invisible = mlc.getBoolean(new String[] {"i", "invis", "invisible"}, true);
        damageTint = mlc.getBoolean(new String[] {"dt", "damagetint"}, true);
        // A model can be driven or carry passengers only when its line says so.
        drive = mlc.getBoolean(new String[] {"drive"}, false);
        ride = mlc.getBoolean(new String[] {"ride"}, false);
        // Without the option the configured animation mode is used.
        animationMode = mlc.getString(new String[] {"a", "anim", "animationmode"}, null);
    }

    @Override
    public boolean cast(SkillMetadata data) {
        Entity caster = BukkitAdapter.adapt(data.getCaster().getEntity());
        String modelId = this.modelId == null ? null : this.modelId.get(data);
        if (modelId == null)
            return false;

        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(caster.getUniqueId());
        if (remove) {
            if (modeledEntity == null || modeledEntity.getActiveModel(modelId) == null)
                return false;
            modeledEntity.removeModel(modelId);
            return true;
        }

        // An unknown model fails before the caster is made a modeled entity.
        if (ModelEngineAPI.getModelBlueprint(modelId) == null)
            return false;

        if (modeledEntity == null)
            modeledEntity = ModelEngineAPI.createModeledEntity(caster);

        ActiveModel activeModel = ModelEngineAPI.createActiveModel(modelId);
        activeModel.setAnimationMode(animationMode == null ? ModelEngineAPI.api.getConfigManager().animation : ConfigManager.AnimationMode.get(animationMode));
        activeModel.setDamageTint(damageTint);
        if (!hitbox) {
            // Keep the entity's existing hitbox instead of the model's
            float width = modeledEntity.getWidth();
            float height = modeledEntity.getHeight();
            float eye = modeledEntity.getEye();
            modeledEntity.addActiveModel(activeModel);
            modeledEntity.overrideHitbox(width, height, eye);
        } else {
            modeledEntity.addActiveModel(activeModel);
        }

        modeledEntity.getMountHandler().setSteerable(drive);
        modeledEntity.getMountHandler().setCanCarryPassenger(ride);
        modeledEntity.detectPlayers();
        modeledEntity.setInvisible(invisible);
        return true;
    }
}
