/*
 * Dismounts either the driver or a single targeted passenger from the caster's model mount. The
 * constructor fixes the mode from the driver option, which defaults to true, and reads a passenger
 * bone only in passenger mode. castAtEntity then checks that the handler allows steering or riding
 * before it acts.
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

public class MechanicDismountModel extends SkillMechanic implements ITargetedEntitySkill {
    private final boolean isDriver;
    private PlaceholderString passengerBone;

    public MechanicDismountModel(CustomMechanic cm, MythicLineConfig mlc) {
        super(cm.getConfigLine(), mlc);
        this.isDriver = mlc.getBoolean(new String[]{"d", "driver"}, true);
        if (!this.isDriver) {
            // In driver mode this field stays null, and it is only read in the passenger branch.
            this.passengerBone = mlc.getPlaceholderString(new String[]{"p", "pbone"}, null);
        }
        this.setAsyncSafe(false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata context, AbstractEntity target) {
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(context.getCaster().getEntity().getUniqueId());
        if (modeledEntity == null)
            return false;

        IMountHandler mountHandler = modeledEntity.getMountHandler();

        if (isDriver) {
            if (!mountHandler.canSteer())
                return false;
            // Driver mode ignores the target and clears whatever driver is set.
            modeledEntity.getMountHandler().setDriver(null);
        } else {
            if (!mountHandler.canRide())
                return false;

            // With no bone given, the target is removed without naming a bone; otherwise it is
            // removed only from the named bone.
            String pBone = passengerBone == null ? null : passengerBone.get(context, target);
            if (pBone == null) {
                mountHandler.removePassenger(target.getBukkitEntity());
            } else {
                mountHandler.removePassenger(pBone, target.getBukkitEntity());
            }

            // The dismounted target may damage its former mount again.
            mountHandler.setCanDamageMount(target.getBukkitEntity(), true);
        }
        return true;
    }
}
