/*
 * Bridges MythicMobs skill loading to this plugin's model, VFX, mounting and hitbox components.
 * Each of the three handlers gets a load event carrying a component name and its config. It strips
 * an optional "meg:" namespace and rejects any other namespace. It then maps the lowercased name
 * to a newly built mechanic, condition or targeter and registers that on the event. Names it does
 * not know leave the event untouched. The listener keeps no state, so the handlers are independent
 * of each other and of call order.
 */
package com.peldalio.modelengine.mythic;

import com.peldalio.modelengine.mythic.conditions.ConditionIsDrivingModel;
import com.peldalio.modelengine.mythic.conditions.ConditionIsRidingModel;
import com.peldalio.modelengine.mythic.conditions.ConditionModelHasDriver;
import com.peldalio.modelengine.mythic.conditions.ConditionModelHasPassenger;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicBindEntitySubHitbox;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicBodyRotation;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicChangeParent;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicChangePart;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicConfigureHitbox;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicDefaultState;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicDisguise;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicDismountAll;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicDismountModel;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicEnchant;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicLeash;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicLeashSelf;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicLockHead;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicLockModelRotation;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicModel;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicMountModel;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicPartVisibility;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicPetrify;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicRemapModel;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicSetItemModel;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicSetNametag;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicSetNametagVisibility;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicState;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicSubModel;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicSwapEntity;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicSwapModel;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicTint;
import com.peldalio.modelengine.mythic.mechanics.model.MechanicUndisguise;
import com.peldalio.modelengine.mythic.mechanics.vfx.MechanicVFX;
import com.peldalio.modelengine.mythic.mechanics.vfx.MechanicVFXChangeModel;
import com.peldalio.modelengine.mythic.mechanics.vfx.MechanicVFXCopyRotation;
import com.peldalio.modelengine.mythic.mechanics.vfx.MechanicVFXEnchant;
import com.peldalio.modelengine.mythic.mechanics.vfx.MechanicVFXPoint;
import com.peldalio.modelengine.mythic.mechanics.vfx.MechanicVFXResetRotation;
import com.peldalio.modelengine.mythic.mechanics.vfx.MechanicVFXSetObservers;
import com.peldalio.modelengine.mythic.mechanics.vfx.MechanicVFXSetVisibility;
import com.peldalio.modelengine.mythic.mechanics.vfx.MechanicVFXTick;
import com.peldalio.modelengine.mythic.mechanics.vfx.MechanicVFXTint;
import com.peldalio.modelengine.mythic.mechanics.vfx.MechanicVFXUpdatePosition;
import com.peldalio.modelengine.mythic.mechanics.vfx.MechanicVFXUpdateRotation;
import com.peldalio.modelengine.mythic.targeters.TargeterModelDriver;
import com.peldalio.modelengine.mythic.targeters.TargeterModelPart;
import com.peldalio.modelengine.mythic.targeters.TargeterModelPassengers;
import com.peldalio.modelengine.mythic.targeters.TargeterMountedModel;

import io.lumine.mythic.api.skills.ISkillMechanic;
import io.lumine.mythic.api.skills.conditions.ISkillCondition;
import io.lumine.mythic.api.skills.targeters.ISkillTargeter;
import io.lumine.mythic.bukkit.events.MythicConditionLoadEvent;
import io.lumine.mythic.bukkit.events.MythicMechanicLoadEvent;
import io.lumine.mythic.bukkit.events.MythicTargeterLoadEvent;

import java.util.Locale;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Has no fields, so every event is handled only from its own name and config. Bukkit delivers the
 * events to the three annotated handlers once the listener is registered with the plugin manager.
 */
public class MythicListener implements Listener {

    @EventHandler
    public void onMythicMechanicLoad(MythicMechanicLoadEvent event) {
        String name = event.getMechanicName();
        // The limit of 2 splits only at the first colon. "meg:model" gives ["meg", "model"],
        // "model" gives ["model"] and is used as is, and "meg:a:b" gives ["meg", "a:b"], which
        // then matches no case.
        String[] split = name.split(":", 2);
        if (split.length == 2) {
            // A prefix other than meg, such as "mm:model", returns before any lookup, so a bare
            // name that collides with another namespace is not claimed here. The prefix check
            // ignores case, so "MEG:Model" is accepted.
            if (!split[0].equalsIgnoreCase("meg"))
                return;
            name = split[1];
        }

        // Lowercasing with a fixed English locale keeps matching independent of the server's
        // default locale. Under a Turkish locale, for example, "I" would become a dotless i and
        // "DISGUISE" would no longer match "disguise".
        ISkillMechanic mechanic = switch (name.toLowerCase(Locale.ENGLISH)) {
            case "model" -> new MechanicModel(event.getConfig());
            case "state" -> new MechanicState(event.getConfig());
            case "submodel" -> new MechanicSubModel(event.getConfig());
            case "tint" -> new MechanicTint(event.getConfig());
            case "enchant" -> new MechanicEnchant(event.getConfig());
            case "changepart" -> new MechanicChangePart(event.getConfig());
            case "lockmodel" -> new MechanicLockModelRotation(event.getConfig());
            // Both spellings build the same class, so aliases differ only in the name written in
            // the skill config.
            case "lockhead", "lockmodelhead" -> new MechanicLockHead(event.getConfig());
            case "partvis", "partvisibility" -> new MechanicPartVisibility(event.getConfig());
            case "bodyclamp", "bodyrotation" -> new MechanicBodyRotation(event.getConfig());
            case "defaultstate" -> new MechanicDefaultState(event.getConfig());
            case "swapmodel" -> new MechanicSwapModel(event.getConfig());
            case "swapentity" -> new MechanicSwapEntity(event.getConfig());
            case "disguise" -> new MechanicDisguise(event.getConfig());
            case "undisguise" -> new MechanicUndisguise(event.getConfig());
            case "changeparent" -> new MechanicChangeParent(event.getConfig());
            case "mountmodel" -> new MechanicMountModel(event.getConfig());
            case "dismountmodel" -> new MechanicDismountModel(event.getConfig());
            case "dismountall", "dismountallmodel" -> new MechanicDismountAll(event.getConfig());
            case "setmodeltag" -> new MechanicSetNametag(event.getConfig());
            case "setmodeltagvisibility" -> new MechanicSetNametagVisibility(event.getConfig());
            case "leash" -> new MechanicLeash(event.getConfig());
            case "leashself" -> new MechanicLeashSelf(event.getConfig());
            case "petrify" -> new MechanicPetrify(event.getConfig());
            case "remapmodel" -> new MechanicRemapModel(event.getConfig());
            case "bindhitbox" -> new MechanicBindEntitySubHitbox(event.getConfig());
            case "hitboxconfig" -> new MechanicConfigureHitbox(event.getConfig());
            case "setitemmodel" -> new MechanicSetItemModel(event.getConfig());
            case "vfx" -> new MechanicVFX(event.getConfig());
            case "vfxobs" -> new MechanicVFXSetObservers(event.getConfig());
            // The vfxtick and vfxrotreset mechanics are built without the event's config, so any
            // arguments given to them in a skill line are not read here.
            case "vfxtick" -> new MechanicVFXTick();
            case "vfxsetvis" -> new MechanicVFXSetVisibility(event.getConfig());
            case "vfxtint" -> new MechanicVFXTint(event.getConfig());
            case "vfxenchant" -> new MechanicVFXEnchant(event.getConfig());
            case "vfxpos" -> new MechanicVFXUpdatePosition(event.getConfig());
            case "vfxrot" -> new MechanicVFXUpdateRotation(event.getConfig());
            case "vfxrotreset" -> new MechanicVFXResetRotation();
            case "vfxpoint" -> new MechanicVFXPoint(event.getConfig());
            case "vfxcopy" -> new MechanicVFXCopyRotation(event.getConfig());
            case "vfxchangemodel" -> new MechanicVFXChangeModel(event.getConfig());
            // An unknown name yields null rather than throwing, which the check below turns into a
            // silent pass.
            default -> null;
        };

        // Returning without registering lets other listeners or the event's default handling deal
        // with names this plugin does not own.
        if (mechanic == null) {
            return;
        }

        // A new instance is built for every event, so two skill lines using the same mechanic name
        // each get their own object with their own parsed config.
        event.register(mechanic);
    }

    @EventHandler
    public void onMythicConditionLoad(MythicConditionLoadEvent event) {
        // Conditions use the same namespace rule as mechanics. "meg:ridingmodel" and "ridingmodel"
        // resolve alike, and a foreign prefix is skipped.
        String name = event.getConditionName();
        String[] split = name.split(":", 2);
        if (split.length == 2) {
            if (!split[0].equalsIgnoreCase("meg"))
                return;
            name = split[1];
        }

        ISkillCondition condition = switch (name.toLowerCase(Locale.ENGLISH)) {
            // Only modelhaspassenger is given the event's config. The other three conditions are
            // built with no arguments, so options written after them are not passed in.
            case "modelhasdriver" -> new ConditionModelHasDriver();
            case "modelhaspassenger" -> new ConditionModelHasPassenger(event.getConfig());
            case "drivingmodel" -> new ConditionIsDrivingModel();
            case "ridingmodel" -> new ConditionIsRidingModel();
            default -> null;
        };

        // An unmatched condition name falls through unregistered, in the same way as an unmatched
        // mechanic.
        if (condition == null) {
            return;
        }

        event.register(condition);
    }

    @EventHandler
    public void onMythicTargeterLoad(MythicTargeterLoadEvent event) {
        // Targeter names follow the same prefix and case rules. A name such as "meg:modelpart" has
        // its prefix removed before lookup.
        String name = event.getTargeterName();
        String[] split = name.split(":", 2);
        if (split.length == 2) {
            if (!split[0].equalsIgnoreCase("meg"))
                return;
            name = split[1];
        }

        // Only modelpart and modelpassengers receive the config. The mountedmodel and modeldriver
        // targeters are created without it.
        ISkillTargeter targeter = switch (name.toLowerCase(Locale.ENGLISH)) {
            case "modelpart" -> new TargeterModelPart(event.getConfig());
            case "mountedmodel" -> new TargeterMountedModel();
            case "modeldriver" -> new TargeterModelDriver();
            case "modelpassengers" -> new TargeterModelPassengers(event.getConfig());
            default -> null;
        };

        // A null targeter means the name belongs to nothing in this plugin, so the event is left
        // for other handlers.
        if (targeter == null) {
            return;
        }

        // The fresh targeter is handed to the event, which then owns it for the skill line that
        // triggered this load.
        event.register(targeter);
    }
}
