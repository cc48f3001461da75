/*
 * Entity targeter that returns the base entity of the model linked to the caster through the mount
 * manager. It first tries the manager's vehicle model for the caster and, if there is none, its
 * passenger model.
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

import org.bukkit.entity.Entity;

public class TargeterMountedModel extends IEntitySelector {

    public TargeterMountedModel(MythicLineConfig mlc) {
        super(mlc);
    }

    @Override
    public Collection<AbstractEntity> getEntities(SkillMetadata skillMetadata) {
        Collection<AbstractEntity> entities = new HashSet<>();
        AbstractEntity rider = skillMetadata.getCaster().getEntity();
        ModeledEntity model = ModelEngineAPI.api.getMountManager().getVehicleModel(rider.getBukkitEntity());
        if (model == null)
            model = ModelEngineAPI.api.getMountManager().getPassengerModel(rider.getBukkitEntity());

        // The base is added only when it is a Bukkit Entity, so a missing model or a non-entity
        // base gives an empty set, and the result never holds more than one entity.
        if (model != null && model.getEntity().getBase() instanceof Entity)
            entities.add(BukkitAdapter.adapt((Entity) model.getEntity().getBase()));

        return entities;
    }
}
