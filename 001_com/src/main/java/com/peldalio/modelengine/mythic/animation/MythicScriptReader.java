/*
 * Casts a MythicMobs skill named by an animation script from the entity behind an active model. A
 * script like "skill{key=value;...}" is split into a skill name and parameters, bracketed values
 * become blueprint animation placeholders, and a failed cast is logged.
 */
package com.peldalio.modelengine.mythic.animation;

import com.peldalio.modelengine.api.animation.property.IAnimationProperty;
import com.peldalio.modelengine.api.animation.script.ScriptReader;
import com.peldalio.modelengine.api.generator.model.ModelBlueprint;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.utils.logger.TLogger;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.mobs.ActiveMob;

import org.bukkit.entity.Entity;

public class MythicScriptReader implements ScriptReader {
    @Override
    public void read(IAnimationProperty property, String script) {
        ActiveModel activeModel = property.getModel();
        ModelBlueprint blueprint = activeModel.getBlueprint();

        // If the base object is not a Bukkit entity, the call does nothing and logs no warning.
        if (activeModel.getModeledEntity().getBase().getOriginal() instanceof Entity origin) {
            float powerModifier = 1;
            ActiveMob mob = MythicBukkit.inst().getAPIHelper().getMythicMobInstance(origin);
            if (mob != null)
                powerModifier = mob.getPower();

            // Only the first brace splits: "Fireball{dmg=5;a=<walk>}" gives "Fireball" and
            // "dmg=5;a=<walk>}"; with no brace, no parameters are set.
            String[] parts = script.split("\\{", 2);
            String skill = parts[0];
            boolean castStatus = MythicBukkit.inst().getAPIHelper().castSkill(origin, skill, powerModifier, data -> {
                if (parts.length != 2)
                    return;

                // The last character is dropped as the closing brace before splitting on
                // semicolons; values are trimmed but keys are not, and a pair without "=" gets an
                // empty value.
                String[] params = parts[1].substring(0, parts[1].length() - 1).split(";");
                for (String param : params) {
                    String[] pairs = param.split("=", 2);
                    data.getParameters().put(pairs[0], pairs.length == 2 ? getAnimationPlaceholder(blueprint, pairs[1].strip()) : "");
                }
            });

            if (!castStatus)
                TLogger.warn("Unknown MythicMobs script: " + script);
        }
    }

    private String getAnimationPlaceholder(ModelBlueprint blueprint, String value) {
        if (value.startsWith("<") && value.endsWith(">")) {
            String placeholder = value.substring(1, value.length() - 1);
            // An unknown name keeps the text as written, brackets included.
            return blueprint.getAnimationsPlaceholders().getOrDefault(placeholder, value);
        }
        return value;
    }
}
