/*
 * A Bukkit listener that plugs this plugin's mechanics, targeters and conditions into MythicMobs
 * by answering its load events. Each handler takes the name MythicMobs is resolving and accepts it
 * either bare or with a "meg:" namespace. It upper-cases the name and maps it to one of the
 * plugin's classes, built from the event's config and, for mechanics and conditions, its
 * container. Names that carry another namespace, or that match no case, leave the event without
 * anything registered by this listener.
 */
package com.peldalio.modelengine.mythicmobs.listener;

import com.peldalio.modelengine.mythicmobs.condition.ConditionsIsDrivingModel;
import com.peldalio.modelengine.mythicmobs.condition.ConditionsIsRidingModel;
import com.peldalio.modelengine.mythicmobs.condition.ConditionsModelHasDriver;
import com.peldalio.modelengine.mythicmobs.condition.ConditionsModelHasPassenger;
import com.peldalio.modelengine.mythicmobs.condition.ConditionsModelLastHitbox;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicBindEntitySubHitbox;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicBodyClamp;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicChangeParent;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicChangePart;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicConfigureHitbox;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicDefaultState;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicDisguise;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicDismountAllModel;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicDismountModel;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicEnchant;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicLockModelHead;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicModel;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicModelState;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicMountModel;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicPetrify;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicRemapModel;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicSetTag;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicSetTagVisible;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicSubModel;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicSwapModel;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicTint;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicTogglePartVisibility;
import com.peldalio.modelengine.mythicmobs.mechanics.MechanicUndisguise;
import com.peldalio.modelengine.mythicmobs.mechanics.vfx.MechanicVFX;
import com.peldalio.modelengine.mythicmobs.mechanics.vfx.MechanicVFXCopyRotation;
import com.peldalio.modelengine.mythicmobs.mechanics.vfx.MechanicVFXMove;
import com.peldalio.modelengine.mythicmobs.mechanics.vfx.MechanicVFXPoint;
import com.peldalio.modelengine.mythicmobs.mechanics.vfx.MechanicVFXRotate;
import com.peldalio.modelengine.mythicmobs.mechanics.vfx.MechanicVFXRotationReset;
import com.peldalio.modelengine.mythicmobs.mechanics.vfx.MechanicVFXSetEnchant;
import com.peldalio.modelengine.mythicmobs.mechanics.vfx.MechanicVFXSetVisibility;
import com.peldalio.modelengine.mythicmobs.mechanics.vfx.MechanicVFXSpawn;
import com.peldalio.modelengine.mythicmobs.mechanics.vfx.MechanicVFXTint;
import com.peldalio.modelengine.mythicmobs.targeter.TargeterModelDriver;
import com.peldalio.modelengine.mythicmobs.targeter.TargeterModelPart;
import com.peldalio.modelengine.mythicmobs.targeter.TargeterModelPassengers;
import com.peldalio.modelengine.mythicmobs.targeter.TargeterMountedModel;

import io.lumine.xikage.mythicmobs.api.bukkit.events.MythicConditionLoadEvent;
import io.lumine.xikage.mythicmobs.api.bukkit.events.MythicMechanicLoadEvent;
import io.lumine.xikage.mythicmobs.api.bukkit.events.MythicTargeterLoadEvent;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;

import java.util.Locale;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Holds no state; each handler works only from its own event.
 */
public class MythicListener implements Listener {

    /**
     * Called for each mechanic name MythicMobs loads; builds the matching mechanic from the skill
     * line's container and config and registers it with the event.
     */
    @EventHandler
    public void onMythicMechanicLoad(MythicMechanicLoadEvent e) {
        String name = e.getMechanicName();

        // A split limit of 2 keeps everything after the first colon intact, so "meg:a:b" gives the
        // namespace "meg" and the name "a:b". A name without a colon gives one element and is used
        // unchanged.
        String[] split = name.split(":", 2);
        if (split.length == 2) {
            // The namespace check ignores case, so "MEG:model" is accepted like "meg:model", while
            // a prefix such as "other:model" ends the handler without registering anything.
            if (!split[0].equalsIgnoreCase("meg")) {
                return;
            }
            name = split[1];
        }
        // Every case that reaches the register call assigns this; the default returns before it,
        // so m is always set there.
        SkillMechanic m;
        // Upper-casing with the English locale keeps matching stable when the default locale
        // changes letter case differently, as the Turkish dotted i does, so "lockhead" still
        // becomes "LOCKHEAD".
        switch(name.toUpperCase(Locale.ENGLISH)) {
            case "MODEL":
                m = new MechanicModel(e.getContainer(), e.getConfig());
                break;
            case "STATE":
                m = new MechanicModelState(e.getContainer(), e.getConfig());
                break;
            case "MOUNTMODEL":
                m = new MechanicMountModel(e.getContainer(), e.getConfig());
                break;
            case "DISMOUNTMODEL":
                m = new MechanicDismountModel(e.getContainer(), e.getConfig());
                break;
            // Stacked labels are aliases: both spellings build the same mechanic class.
            case "DISMOUNTALLMODEL":
            case "DISMOUNTALL":
                m = new MechanicDismountAllModel(e.getContainer(), e.getConfig());
                break;
            case "TINT":
                m = new MechanicTint(e.getContainer(), e.getConfig());
                break;
            case "ENCHANT":
                m = new MechanicEnchant(e.getContainer(), e.getConfig());
                break;
            case "SWAPMODEL":
                m = new MechanicSwapModel(e.getContainer(), e.getConfig());
                break;
            case "CHANGEPART":
                m = new MechanicChangePart(e.getContainer(), e.getConfig());
                break;
            case "SUBMODEL":
                m = new MechanicSubModel(e.getContainer(), e.getConfig());
                break;
            case "PETRIFY":
                m = new MechanicPetrify(e.getContainer(), e.getConfig());
                break;
            case "DEFAULTSTATE":
                m = new MechanicDefaultState(e.getContainer(), e.getConfig());
                break;
            case "BODYCLAMP":
                m = new MechanicBodyClamp(e.getContainer(), e.getConfig());
                break;
            case "SETMODELTAG":
                m = new MechanicSetTag(e.getContainer(), e.getConfig());
                break;
            case "SETMODELTAGVISIBLE":
                m = new MechanicSetTagVisible(e.getContainer(), e.getConfig());
                break;
            case "DISGUISE":
                m = new MechanicDisguise(e.getContainer(), e.getConfig());
                break;
            case "UNDISGUISE":
                m = new MechanicUndisguise(e.getContainer(), e.getConfig());
                break;
            // LOCKHEAD and LOCKMODELHEAD are interchangeable spellings.
            case "LOCKHEAD":
            case "LOCKMODELHEAD":
                m = new MechanicLockModelHead(e.getContainer(), e.getConfig());
                break;
            case "CHANGEPARENT":
                m = new MechanicChangeParent(e.getContainer(), e.getConfig());
                break;
            // PARTVIS is a short alias for PARTVISIBILITY; both build the same toggle mechanic.
            case "PARTVIS":
            case "PARTVISIBILITY":
                m = new MechanicTogglePartVisibility(e.getContainer(), e.getConfig());
                break;
            case "BINDHITBOX":
                m = new MechanicBindEntitySubHitbox(e.getContainer(), e.getConfig());
                break;
            case "HITBOXCONFIG":
                m = new MechanicConfigureHitbox(e.getContainer(), e.getConfig());
                break;
            case "REMAPMODEL":
                m = new MechanicRemapModel(e.getContainer(), e.getConfig());
                break;
            // The VFX names build mechanics from the vfx package. Each label needs an exact match,
            // so "VFXPOSITION" is not accepted in place of "VFXPOS".
            case "VFX":
                m = new MechanicVFX(e.getContainer(), e.getConfig());
                break;
            case "VFXSPAWN":
                m = new MechanicVFXSpawn(e.getContainer(), e.getConfig());
                break;
            case "VFXSETVIS":
                m = new MechanicVFXSetVisibility(e.getContainer(), e.getConfig());
                break;
            case "VFXTINT":
                m = new MechanicVFXTint(e.getContainer(), e.getConfig());
                break;
            case "VFXENCHANT":
                m = new MechanicVFXSetEnchant(e.getContainer(), e.getConfig());
                break;
            case "VFXPOS":
                m = new MechanicVFXMove(e.getContainer(), e.getConfig());
                break;
            case "VFXROT":
                m = new MechanicVFXRotate(e.getContainer(), e.getConfig());
                break;
            case "VFXROTRESET":
                m = new MechanicVFXRotationReset(e.getContainer(), e.getConfig());
                break;
            case "VFXPOINT":
                m = new MechanicVFXPoint(e.getContainer(), e.getConfig());
                break;
            case "VFXCOPY":
                m = new MechanicVFXCopyRotation(e.getContainer(), e.getConfig());
                break;
            // Unknown names return without calling register, so the event gets no mechanic from
            // this listener.
            default:
                return;
        }
        // Reached only after a case has built a mechanic, which is handed to MythicMobs through
        // the event.
        e.register(m);
    }

    /**
     * Targeter load handler using the same namespace and case rules as the mechanic handler;
     * targeters are built from the config alone, without a container.
     */
    @EventHandler
    public void onMythicTargeterLoad(MythicTargeterLoadEvent e) {
        String name = e.getTargeterName();

        String[] split = name.split(":", 2);
        if (split.length == 2) {
            if (!split[0].equalsIgnoreCase("meg")) {
                return;
            }
            name = split[1];
        }
        // Each case registers directly inside the switch, so no variable is carried past it.
        switch(name.toUpperCase(Locale.ENGLISH)) {
            case "MODELPART":
                e.register(new TargeterModelPart(e.getConfig()));
                break;
            case "MOUNTEDMODEL":
                e.register(new TargeterMountedModel(e.getConfig()));
                break;
            case "MODELDRIVER":
                e.register(new TargeterModelDriver(e.getConfig()));
                break;
            case "MODELPASSENGERS":
                e.register(new TargeterModelPassengers(e.getConfig()));
                break;
            // The empty default lets unmatched targeter names pass with nothing registered.
            default:

        }
    }

    /**
     * Condition load handler with the same prefix handling. Each condition gets the event's
     * container, from which its constructor takes the condition argument, and the config, from
     * which options such as seats or hitbox ids are read.
     */
    @EventHandler
    public void onMythicConditionLoad(MythicConditionLoadEvent e) {
        String name = e.getConditionName();

        // Same split as above: "meg:lasthitbox" passes, while "mm:lasthitbox" returns early.
        String[] split = name.split(":", 2);
        if (split.length == 2) {
            if (!split[0].equalsIgnoreCase("meg")) {
                return;
            }
            name = split[1];
        }
        // For example, "meg:ridingmodel" becomes "RIDINGMODEL" and builds the riding condition,
        // which then reads its seat option from the same config.
        switch(name.toUpperCase(Locale.ENGLISH)) {
            case "MODELHASDRIVER":
                e.register(new ConditionsModelHasDriver(e.getContainer(), e.getConfig()));
                break;
            case "MODELHASPASSENGER":
                e.register(new ConditionsModelHasPassenger(e.getContainer(), e.getConfig()));
                break;
            case "DRIVINGMODEL":
                e.register(new ConditionsIsDrivingModel(e.getContainer(), e.getConfig()));
                break;
            case "RIDINGMODEL":
                e.register(new ConditionsIsRidingModel(e.getContainer(), e.getConfig()));
                break;
            case "LASTHITBOX":
                e.register(new ConditionsModelLastHitbox(e.getContainer(), e.getConfig()));
                break;
            // Unmatched condition names fall through with nothing registered.
            default:
        }
    }
}
