/*
 * Tints a target's models. It parses a hex colour option into a Bukkit Color and passes it to the
 * modeled entity's setTint, together with the resolved model and part ids and the exact-match
 * flag. Null ids are passed on as they are, which is how the all-models and all-parts cases are
 * chosen.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import org.bukkit.Color;

/**
 * Tints parts of the target's models. Without a model id every model is tinted, and without a
 * part id every part.
 */
public class MechanicTint extends SkillMechanic implements ITargetedEntitySkill {

    private final PlaceholderString modelId;
    private final PlaceholderString partId;
    private final PlaceholderString color;
    private final boolean exactMatch;

    public MechanicTint(CustomMechanic holder, MythicLineConfig mlc) {
        super(holder.getConfigLine(), mlc);
        this.setAsyncSafe(false);

        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        partId = mlc.getPlaceholderString(new String[] {"p", "pid", "part", "partid"}, null);
        // A hex RGB value such as FF6666; white takes the tint off.
        color = mlc.getPlaceholderString(new String[] {"c", "color"}, "FFFFFF");
        exactMatch = mlc.getBoolean(new String[] {"em", "exact", "match", "exactmatch"}, true);
    }

    @Override
    public boolean castAtEntity(SkillMetadata data, AbstractEntity target) {
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(BukkitAdapter.adapt(target).getUniqueId());
        if (modeledEntity == null)
            return false;

        String modelId = this.modelId == null ? null : this.modelId.get(data, target);
        String partId = this.partId == null ? null : this.partId.get(data, target);
        // The text is parsed in base 16 without any prefix handling: FF6666 becomes 16737894,
        // which fromRGB splits into red 255, green 102 and blue 102. Text that is not plain hex,
        // such as a value with a leading #, makes parseInt throw NumberFormatException and the
        // cast ends there.
        Color color = Color.fromRGB(Integer.parseInt(this.color.get(data, target), 16));

        modeledEntity.setTint(color, modelId, partId, exactMatch);
        return true;
    }
}
