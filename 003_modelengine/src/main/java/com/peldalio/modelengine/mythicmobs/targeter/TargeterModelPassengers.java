/*
 * Entity targeter that collects the passengers seated on the caster's model. It finds the caster's
 * modeled entity by unique id and reads passengers from its mount handler, either across every
 * mountable part or only on the bones named in the config.
 */
package com.peldalio.modelengine.mythicmobs.targeter;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.MountablePart;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;
import io.lumine.xikage.mythicmobs.skills.targeters.IEntitySelector;

import java.util.Collection;
import java.util.HashSet;

import org.bukkit.entity.Entity;

public class TargeterModelPassengers extends IEntitySelector {
    private final PlaceholderString pbone;

    public TargeterModelPassengers(MythicLineConfig mlc) {
        super(mlc);

        // Null unless p or pbone is set; null selects the all-passengers branch in getEntities.
        pbone = mlc.getPlaceholderString(new String[]{"p", "pbone"}, null);
    }

    @Override
    public Collection<AbstractEntity> getEntities(SkillMetadata skillMetadata) {
        Collection<AbstractEntity> entities = new HashSet<>();
        AbstractEntity mount = skillMetadata.getCaster().getEntity();
        ModeledEntity model = ModelEngineAPI.getModeledEntity(mount.getUniqueId());
        if (model == null)
            return entities;

        // The mount handler's hasPassengers check guards the loop over every mountable part's
        // passengers.
        if (pbone == null) {
            if (model.getMountHandler().hasPassengers())
                for (MountablePart part : model.getMountHandler().getPassengers().values())
                    for (Entity entity : part.getPassengers())
                        entities.add(BukkitAdapter.adapt(entity));
        } else {
            String bone = pbone.get(skillMetadata);
            // Bone names are comma-separated and used without trimming, so "a,b" checks bones a
            // and b while "a, b" checks a and " b". A name with no passengers adds nothing.
            String[] seats = bone.split(",");
            for (String seat : seats) {
                if (model.getMountHandler().hasPassengers(seat)) {
                    for (Entity entity : model.getMountHandler().getPassengersOnBone(seat))
                        entities.add(BukkitAdapter.adapt(entity));
                }
            }
        }
        return entities;
    }
}
