/*
 * Replaces the caster's look with a single bone of a model by building an MEVFXEntity around the
 * caster. cast resolves the model and part ids from the skill data alone, since this mechanic has
 * no target. It then checks that the blueprint and the bone exist, and takes the animation mode
 * from the line or from the plugin's config. The new entity is not kept here; the other VFX
 * mechanics look it up through the model manager by the caster's UUID.
 */
package com.peldalio.modelengine.mythicmobs.mechanics.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.api.model.base.BukkitEntity;
import com.peldalio.modelengine.api.util.ConfigManager;
import com.peldalio.modelengine.vfx.MEVFXEntity;

import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.INoTargetSkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import org.bukkit.entity.Entity;

/**
 * Turns the caster into a VFX entity: one bone of a model shown in place of the caster. The VFX
 * entity registers itself under the caster's id, where the other VFX mechanics find it.
 */
public class MechanicVFX extends SkillMechanic implements INoTargetSkill {
    private final PlaceholderString modelId;
    private final PlaceholderString partId;
    private final String animationMode;

    public MechanicVFX(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        partId = mlc.getPlaceholderString(new String[] {"p", "pid", "part", "partid"}, null);
        // Without the option the configured animation mode is used.
        animationMode = mlc.getString(new String[] {"a", "anim", "animationmode"}, null);
    }

    @Override
    public boolean cast(SkillMetadata data) {
        Entity caster = BukkitAdapter.adapt(data.getCaster().getEntity());
        // Placeholders are resolved with get(data) only, that is, against the caster.
        String modelId = this.modelId == null ? null : this.modelId.get(data);
        String partId = this.partId == null ? null : this.partId.get(data);
        if (modelId == null || partId == null)
            return false;

        ModelBlueprint blueprint = ModelEngineAPI.getModelBlueprint(modelId);
        if (blueprint == null)
            return false;
        BlueprintBone bone = blueprint.getBone(partId);
        // A missing id, blueprint or bone fails before any VFX entity is made, so a failed cast
        // changes nothing on the caster.
        if (bone == null)
            return false;

        // The animation option is read once at construction. When it is absent, the config's
        // animation value is read again at each cast.
        new MEVFXEntity(new BukkitEntity(caster), bone,
                animationMode == null ? ModelEngineAPI.api.getConfigManager().animation : ConfigManager.AnimationMode.get(animationMode));
        return true;
    }
}
