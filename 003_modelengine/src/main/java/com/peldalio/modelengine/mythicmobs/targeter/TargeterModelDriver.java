/*
 * Entity targeter that yields the driver of the caster's model. It looks the caster up as a
 * modeled entity by unique id and asks that model's mount handler for its driver.
 */
package com.peldalio.modelengine.mythicmobs.targeter;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.targeters.IEntitySelector;

import java.util.Collection;
import java.util.HashSet;

public class TargeterModelDriver extends IEntitySelector {

    public TargeterModelDriver(MythicLineConfig mlc) {
        super(mlc);
    }

    @Override
    public Collection<AbstractEntity> getEntities(SkillMetadata skillMetadata) {
        Collection<AbstractEntity> entities = new HashSet<>();
        AbstractEntity mount = skillMetadata.getCaster().getEntity();
        ModeledEntity model = ModelEngineAPI.getModeledEntity(mount.getUniqueId());
        // A caster with no modeled entity, or a mount handler that reports no driver, gives an
        // empty set, so the result holds at most one entity.
        if (model == null)
            return entities;

        if (model.getMountHandler().hasDriver())
            entities.add(BukkitAdapter.adapt(model.getMountHandler().getDriver()));
        return entities;
    }
}
