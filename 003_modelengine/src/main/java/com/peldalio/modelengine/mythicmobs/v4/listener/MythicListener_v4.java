/*
 * Hooks the MythicMobs load events for skill mechanics, targeters and conditions, and answers each
 * name it recognises with a ModelEngine implementation. All three handlers share the same name
 * handling. They strip an optional "meg:" prefix, with any case. They skip names carrying another
 * prefix. They match the rest after uppercasing it in the English locale. Mechanics and conditions
 * are built from the event's container and config, but targeters only from the config. Names that
 * match no case are left unregistered, so other listeners can still claim them.
 */
package com.peldalio.modelengine.mythicmobs.v4.listener;

import com.peldalio.modelengine.mythicmobs.v4.condition.ConditionsIsDrivingModel;
import com.peldalio.modelengine.mythicmobs.v4.condition.ConditionsIsRidingModel;
import com.peldalio.modelengine.mythicmobs.v4.condition.ConditionsModelHasDriver;
import com.peldalio.modelengine.mythicmobs.v4.condition.ConditionsModelHasPassenger;
import com.peldalio.modelengine.mythicmobs.v4.condition.ConditionsModelLastHitbox;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicBindEntitySubHitbox;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicBodyClamp;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicChangeParent;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicChangePart;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicConfigureHitbox;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicDefaultState;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicDisguise;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicDismountAllModel;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicDismountModel;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicEnchant;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicLockModelHead;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicModel;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicModelState;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicMountModel;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicPetrify;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicRemapModel;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicSetTag;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicSetTagVisible;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicSubModel;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicSwapModel;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicTint;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicTogglePartVisibility;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.MechanicUndisguise;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.vfx.MechanicVFX;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.vfx.MechanicVFXCopyRotation;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.vfx.MechanicVFXMove;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.vfx.MechanicVFXPoint;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.vfx.MechanicVFXResetRotation;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.vfx.MechanicVFXRotate;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.vfx.MechanicVFXSetEnchant;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.vfx.MechanicVFXSetVisibility;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.vfx.MechanicVFXSpawn;
import com.peldalio.modelengine.mythicmobs.v4.mechanics.vfx.MechanicVFXTint;
import com.peldalio.modelengine.mythicmobs.v4.targeter.TargeterModelDriver;
import com.peldalio.modelengine.mythicmobs.v4.targeter.TargeterModelPart;
import com.peldalio.modelengine.mythicmobs.v4.targeter.TargeterModelPassengers;
import com.peldalio.modelengine.mythicmobs.v4.targeter.TargeterMountedModel;

import io.lumine.xikage.mythicmobs.api.bukkit.events.MythicConditionLoadEvent;
import io.lumine.xikage.mythicmobs.api.bukkit.events.MythicMechanicLoadEvent;
import io.lumine.xikage.mythicmobs.api.bukkit.events.MythicTargeterLoadEvent;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;

import java.util.Locale;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Keeps no state, so the three handlers do not depend on each other or on call order; Bukkit only
 * calls them once this listener is registered with the plugin manager.
 */
public class MythicListener_v4 implements Listener {

    @EventHandler
    public void onMythicMechanicLoad(MythicMechanicLoadEvent event) {

        String mechanicName = event.getMechanicName();
        // A limit of 2 splits only at the first colon: "meg:model" gives ["meg", "model"], "model"
        // gives ["model"], and "meg:a:b" gives ["meg", "a:b"].
        String[] split = mechanicName.split(":", 2);
        if (split.length == 2) {
            // A name with another prefix, such as "other:model", returns here without registering
            // anything, leaving it to whichever plugin owns that prefix.
            if (!split[0].equalsIgnoreCase("meg"))
                return;
            // "MEG:Tint" becomes "Tint" here, and the switch below then matches it as "TINT".
            mechanicName = split[1];
        }

        // Stays null only on the default path, which returns before register, so register is never
        // handed null.
        SkillMechanic instance = null;
        switch (mechanicName.toUpperCase(Locale.ENGLISH)) {
            case "MODEL":
                instance = new MechanicModel(event.getContainer(), event.getConfig());
                break;
            case "STATE":
                instance = new MechanicModelState(event.getContainer(), event.getConfig());
                break;
            case "MOUNTMODEL":
                instance = new MechanicMountModel(event.getContainer(), event.getConfig());
                break;
            case "DISMOUNTMODEL":
                instance = new MechanicDismountModel(event.getContainer(), event.getConfig());
                break;
            // Both spellings are accepted and build the same mechanic.
            case "DISMOUNTALL":
            case "DISMOUNTALLMODEL":
                instance = new MechanicDismountAllModel(event.getContainer(), event.getConfig());
                break;
            case "TINT":
                instance = new MechanicTint(event.getContainer(), event.getConfig());
                break;
            case "ENCHANT":
                instance = new MechanicEnchant(event.getContainer(), event.getConfig());
                break;
            case "SWAPMODEL":
                instance = new MechanicSwapModel(event.getContainer(), event.getConfig());
                break;
            case "CHANGEPART":
                instance = new MechanicChangePart(event.getContainer(), event.getConfig());
                break;
            case "SUBMODEL":
                instance = new MechanicSubModel(event.getContainer(), event.getConfig());
                break;
            case "PETRIFY":
                instance = new MechanicPetrify(event.getContainer(), event.getConfig());
                break;
            case "DEFAULTSTATE":
                instance = new MechanicDefaultState(event.getContainer(), event.getConfig());
                break;
            // This case builds the MechanicBodyClamp imported from the v4 mechanics package.
            case "BODYCLAMP":
                instance = new MechanicBodyClamp(event.getContainer(), event.getConfig());
                break;
            case "SETMODELTAG":
                instance = new MechanicSetTag(event.getContainer(), event.getConfig());
                break;
            case "SETMODELTAGVISIBLE":
                instance = new MechanicSetTagVisible(event.getContainer(), event.getConfig());
                break;
            case "DISGUISE":
                instance = new MechanicDisguise(event.getContainer(), event.getConfig());
                break;
            case "UNDISGUISE":
                instance = new MechanicUndisguise(event.getContainer(), event.getConfig());
                break;
            // Short and long aliases for the same head-lock mechanic.
            case "LOCKHEAD":
            case "LOCKMODELHEAD":
                instance = new MechanicLockModelHead(event.getContainer(), event.getConfig());
                break;
            case "CHANGEPARENT":
                instance = new MechanicChangeParent(event.getContainer(), event.getConfig());
                break;
            // Short and long aliases for the same part-visibility mechanic.
            case "PARTVIS":
            case "PARTVISIBILITY":
                instance = new MechanicTogglePartVisibility(event.getContainer(), event.getConfig());
                break;
            case "BINDHITBOX":
                instance = new MechanicBindEntitySubHitbox(event.getContainer(), event.getConfig());
                break;
            case "HITBOXCONFIG":
                instance = new MechanicConfigureHitbox(event.getContainer(), event.getConfig());
                break;
            case "REMAPMODEL":
                instance = new MechanicRemapModel(event.getContainer(), event.getConfig());
                break;

            // The VFX cases use only their short names and have no alternative aliases.
            case "VFX":
                instance = new MechanicVFX(event.getContainer(), event.getConfig());
                break;
            case "VFXSPAWN":
                instance = new MechanicVFXSpawn(event.getContainer(), event.getConfig());
                break;
            case "VFXSETVIS":
                instance = new MechanicVFXSetVisibility(event.getContainer(), event.getConfig());
                break;
            case "VFXTINT":
                instance = new MechanicVFXTint(event.getContainer(), event.getConfig());
                break;
            case "VFXENCHANT":
                instance = new MechanicVFXSetEnchant(event.getContainer(), event.getConfig());
                break;
            case "VFXPOS":
                instance = new MechanicVFXMove(event.getContainer(), event.getConfig());
                break;
            case "VFXROT":
                instance = new MechanicVFXRotate(event.getContainer(), event.getConfig());
                break;
            case "VFXROTRESET":
                instance = new MechanicVFXResetRotation(event.getContainer(), event.getConfig());
                break;
            case "VFXPOINT":
                instance = new MechanicVFXPoint(event.getContainer(), event.getConfig());
                break;
            case "VFXCOPY":
                instance = new MechanicVFXCopyRotation(event.getContainer(), event.getConfig());
                break;

            // An unknown mechanic name returns without calling register, so this listener adds
            // nothing for it.
            default:
                return;
        }
        // Reached only after a case has built an instance, so each recognised mechanic name
        // registers exactly one new mechanic object per load event.
        event.register(instance);
    }

    @EventHandler
    public void onMythicTargeterLoad(MythicTargeterLoadEvent event) {

        // Uses the same prefix handling as mechanics: unprefixed and "meg:" names are matched, and
        // any other prefix returns early.
        String targeterName = event.getTargeterName();
        String[] split = targeterName.split(":", 2);
        if (split.length == 2) {
            if (!split[0].equalsIgnoreCase("meg"))
                return;
            targeterName = split[1];
        }

        // Each case registers directly, so there is no shared instance variable. Targeter
        // constructors take only the event config, not a container.
        switch (targeterName.toUpperCase(Locale.ENGLISH)) {
            case "MODELPART":
                event.register(new TargeterModelPart(event.getConfig()));
                break;
            case "MOUNTEDMODEL":
                event.register(new TargeterMountedModel(event.getConfig()));
                break;
            case "MODELDRIVER":
                event.register(new TargeterModelDriver(event.getConfig()));
                break;
            case "MODELPASSENGERS":
                event.register(new TargeterModelPassengers(event.getConfig()));
                break;
            // An unknown targeter name falls through here without calling register.
            default:
                break;
        }
    }

    @EventHandler
    public void onMythicConditionLoad(MythicConditionLoadEvent event) {

        // Uses the same prefix rule again, so "meg:lasthitbox" and "lasthitbox" both reach the
        // LASTHITBOX case.
        String conditionName = event.getConditionName();
        String[] split = conditionName.split(":", 2);
        if (split.length == 2) {
            if (!split[0].equalsIgnoreCase("meg"))
                return;
            conditionName = split[1];
        }

        // Matching is case-insensitive through the English-locale uppercasing. Each condition is
        // built from the event's container and config and registered once.
        switch (conditionName.toUpperCase(Locale.ENGLISH)) {
            case "MODELHASDRIVER":
                event.register(new ConditionsModelHasDriver(event.getContainer(), event.getConfig()));
                break;
            case "MODELHASPASSENGER":
                event.register(new ConditionsModelHasPassenger(event.getContainer(), event.getConfig()));
                break;
            case "DRIVINGMODEL":
                event.register(new ConditionsIsDrivingModel(event.getContainer(), event.getConfig()));
                break;
            case "RIDINGMODEL":
                event.register(new ConditionsIsRidingModel(event.getContainer(), event.getConfig()));
                break;
            case "LASTHITBOX":
                event.register(new ConditionsModelLastHitbox(event.getContainer(), event.getConfig()));
                break;
            // An unknown condition name registers nothing, leaving the event to other listeners.
            default:
                break;
        }
    }
}
