package com.peldalio.modelengine.mythicmobs.mechanics;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.controller.MountController;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

import org.bukkit.entity.Entity;

/**
 * The counterpart of MechanicDismountModel: seats the target on the caster's model, as its driver
 * or as a passenger on a seat bone, steered by a mount controller from the controller manager.
 */
public class MechanicMountModel extends SkillMechanic implements ITargetedEntitySkill {
    private final boolean isDriver;
    private PlaceholderString passengerBone;
    private final String controller;
    private final boolean canDamageMount;

    public MechanicMountModel(CustomMechanic cm, MythicLineConfig mlc) {
        super(cm.getConfigLine(), mlc);
        // Driver mode is the default. The seat bone is read only for passengers.
        this.isDriver = mlc.getBoolean(new String[]{"d", "driver"}, true);
        if (!this.isDriver) {
            this.passengerBone = mlc.getPlaceholderString(new String[]{"p", "pbone"}, null);
        }
        // A controller id the manager does not know gives null, and the mount handler then
        // falls back to "walking".
        this.controller = mlc.getString(new String[]{"c", "mode", "controller"}, "walking");
        // Riders may not hit their mount unless the line allows it; dismounting allows it again.
        this.canDamageMount = mlc.getBoolean(new String[]{"dmg", "damagemount"}, false);
        this.setAsyncSafe(false);
    }

    @Override
    public boolean castAtEntity(SkillMetadata context, AbstractEntity target) {
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(context.getCaster().getEntity().getUniqueId());
        if (modeledEntity == null)
            return false;

        IMountHandler mountHandler = modeledEntity.getMountHandler();
        Entity rider = target.getBukkitEntity();
        MountController mountController = ModelEngineAPI.api.getControllerManager().createController(controller);

        if (isDriver) {
            // The driver seat holds one rider.
            if (!mountHandler.canSteer() || mountHandler.hasDriver())
                return false;
            mountHandler.setDriver(rider, mountController);
        } else {
            String pBone = passengerBone == null ? null : passengerBone.get(context, target);
            if (!mountHandler.canRide() || pBone == null || !mountHandler.hasSeat(pBone))
                return false;
            mountHandler.addPassenger(pBone, rider, mountController);
        }

        mountHandler.setCanDamageMount(rider, canDamageMount);
        return true;
    }
}
