/*
 * Releases passengers from the caster's own model mount when a skill runs. castAtEntity looks up
 * the caster's modeled entity, not the target's, and resolves the optional bone list for each
 * cast. With no list it dismounts every passenger at once; otherwise it clears each listed bone
 * one passenger at a time.
 */
package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import org.bukkit.entity.Entity;

public class MechanicDismountAllModel extends SkillMechanic implements ITargetedEntitySkill {
    private final PlaceholderString passengerBone;

    public MechanicDismountAllModel(CustomMechanic cm, MythicLineConfig mlc) {
        super(cm.getConfigLine(), mlc);
        this.passengerBone = mlc.getPlaceholderString(new String[]{"p", "pbone"}, null);
        this.setAsyncSafe(false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata context, AbstractEntity target) {
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(context.getCaster().getEntity().getUniqueId());
        if (modeledEntity == null)
            return false;

        IMountHandler mountHandler = modeledEntity.getMountHandler();
        String pBone = passengerBone == null ? null : passengerBone.get(context, target);

        // No pbone option means a full dismount through the handler, with none of the per-bone
        // work below.
        if (pBone == null) {
            mountHandler.dismountAllPassengers();
            return true;
        }

        // Pieces are not trimmed, so "seat1,seat2" names two bones while "seat1, seat2" looks up "
        // seat2" with its leading space.
        String[] pBones = pBone.split(",");
        for (String s : pBones) {
            for (Entity entity : mountHandler.getPassengersOnBone(s)) {
                mountHandler.removePassenger(s, entity);
                // Each removed passenger is made able to damage the mount again.
                mountHandler.setCanDamageMount(entity, true);
            }
        }

        return true;
    }
}
