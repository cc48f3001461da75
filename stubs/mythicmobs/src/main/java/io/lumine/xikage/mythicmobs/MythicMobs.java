// Stand-in for the MythicMobs 4 plug-in (io.lumine.xikage.mythicmobs.MythicMobs): the host is not rebuilt; this only lets the plug-in's skills run.
package io.lumine.xikage.mythicmobs;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.AbstractLocation;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.api.bukkit.events.MythicConditionLoadEvent;
import io.lumine.xikage.mythicmobs.api.bukkit.events.MythicMechanicLoadEvent;
import io.lumine.xikage.mythicmobs.api.bukkit.events.MythicTargeterLoadEvent;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.INoTargetSkill;
import io.lumine.xikage.mythicmobs.skills.ITargetedEntitySkill;
import io.lumine.xikage.mythicmobs.skills.ITargetedLocationSkill;
import io.lumine.xikage.mythicmobs.skills.SkillCaster;
import io.lumine.xikage.mythicmobs.skills.SkillCondition;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.SkillTargeter;
import io.lumine.xikage.mythicmobs.skills.conditions.IEntityCondition;
import io.lumine.xikage.mythicmobs.skills.conditions.all.CustomCondition;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;
import io.lumine.xikage.mythicmobs.skills.targeters.IEntitySelector;
import io.lumine.xikage.mythicmobs.skills.targeters.ILocationSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Turns skill lines into mechanics, targeters and conditions the way MythicMobs does for names it
 * does not know itself: through its load events, which other plug-ins answer. The console command
 * casts one line:
 * <pre>
 * mm cast &lt;caster player name or entity uuid&gt; &lt;mechanic{…}&gt; [@targeter{…}]
 * mm check &lt;player name or entity uuid&gt; &lt;condition{…}&gt;
 * </pre>
 * Without a targeter the caster is the target. Of MythicMobs' own targeters only {@code @self}
 * and {@code @PlayerByName{name=…}} are here.
 */
public class MythicMobs extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        getCommand("mm").setExecutor(this);
    }

    /**
     * The mechanic a plug-in builds for the line, or null when none claims its name.
     */
    public SkillMechanic getMechanic(String line) {
        // Every mechanic name goes to the load event here, so a name MythicMobs would build
        // itself, such as damage or heal, gives null in this stub unless a listener registers it;
        // MythicMobs resolves its own mechanics before asking other plug-ins.
        MythicLineConfig mlc = new MythicLineConfig(line);
        MythicMechanicLoadEvent event = new MythicMechanicLoadEvent(mlc.getKey(), new CustomMechanic(mlc), mlc);
        Bukkit.getPluginManager().callEvent(event);
        return event.getMechanic();
    }

    /**
     * The targeter for a line without its '@', or null when nobody knows its name.
     */
    public SkillTargeter getTargeter(String line) {
        MythicLineConfig mlc = new MythicLineConfig(line);
        if (mlc.getKey().equalsIgnoreCase("self"))
            return new SelfTargeter(mlc);
        if (mlc.getKey().equalsIgnoreCase("PlayerByName"))
            return new PlayerByNameTargeter(mlc);
        MythicTargeterLoadEvent event = new MythicTargeterLoadEvent(mlc.getKey(), mlc);
        Bukkit.getPluginManager().callEvent(event);
        return event.getTargeter();
    }

    /**
     * The condition a plug-in builds for the line, or null when none claims its name.
     */
    public SkillCondition getCondition(String line) {
        // As with mechanics, even a name MythicMobs knows as one of its own conditions gives null
        // here unless a listener registers it, whereas MythicMobs builds its own conditions
        // itself.
        MythicLineConfig mlc = new MythicLineConfig(line);
        MythicConditionLoadEvent event = new MythicConditionLoadEvent(mlc.getKey(), new CustomCondition(mlc), mlc);
        Bukkit.getPluginManager().callEvent(event);
        return event.getCondition();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !(args[0].equalsIgnoreCase("cast") || args[0].equalsIgnoreCase("check"))) {
            sender.sendMessage("Usage: /" + label + " cast <caster> <mechanic{...}> [@targeter{...}] | /" + label + " check <entity> <condition{...}>");
            return true;
        }
        Entity entity = findEntity(args[1]);
        if (entity == null) {
            sender.sendMessage("No player or entity " + args[1]);
            return true;
        }
        // The skill line may hold spaces inside its braces; it is split only outside them.
        List<String> words = new ArrayList<>();
        for (String word : MythicLineConfig.splitTopLevel(String.join(" ", Arrays.copyOfRange(args, 2, args.length)), ' '))
            if (!word.isEmpty())
                words.add(word);
        try {
            if (args[0].equalsIgnoreCase("cast"))
                cast(sender, entity, words.get(0), words.size() > 1 ? words.get(1) : null);
            else
                check(sender, entity, words.get(0));
        } catch (RuntimeException e) {
            sender.sendMessage("Error in " + String.join(" ", words) + ": " + e);
            getLogger().log(Level.WARNING, "Error in skill line " + String.join(" ", words), e);
        }
        return true;
    }

    private void cast(CommandSender sender, Entity casterEntity, String mechanicLine, String targeterLine) {
        SkillMechanic mechanic = getMechanic(mechanicLine);
        if (mechanic == null) {
            sender.sendMessage("Unknown mechanic " + mechanicLine);
            return;
        }
        AbstractEntity caster = BukkitAdapter.adapt(casterEntity);
        SkillMetadata data = new SkillMetadata(new SkillCaster(caster));

        Collection<AbstractEntity> entities = Collections.singletonList(caster);
        Collection<AbstractLocation> locations = Collections.emptyList();
        if (targeterLine != null) {
            if (!targeterLine.startsWith("@")) {
                sender.sendMessage("A targeter starts with @: " + targeterLine);
                return;
            }
            SkillTargeter targeter = getTargeter(targeterLine.substring(1));
            if (targeter == null) {
                sender.sendMessage("Unknown targeter " + targeterLine);
                return;
            }
            if (targeter instanceof IEntitySelector) {
                entities = ((IEntitySelector) targeter).getEntities(data);
            } else {
                entities = Collections.emptyList();
                locations = ((ILocationSelector) targeter).getLocations(data);
            }
        }

        String name = new MythicLineConfig(mechanicLine).getKey();
        // A mechanic that takes no target runs once, whatever the targeter found.
        if (!(mechanic instanceof ITargetedEntitySkill) && !(mechanic instanceof ITargetedLocationSkill)) {
            sender.sendMessage(name + ": " + ((INoTargetSkill) mechanic).cast(data));
            return;
        }
        if (entities.isEmpty() && locations.isEmpty())
            sender.sendMessage(name + ": no targets");
        for (AbstractEntity target : entities) {
            boolean result = mechanic instanceof ITargetedEntitySkill
                    ? ((ITargetedEntitySkill) mechanic).castAtEntity(data, target)
                    : ((ITargetedLocationSkill) mechanic).castAtLocation(data, target.getLocation());
            sender.sendMessage(name + " @ " + target + ": " + result);
        }
        for (AbstractLocation target : locations) {
            if (mechanic instanceof ITargetedLocationSkill)
                sender.sendMessage(name + " @ " + target + ": " + ((ITargetedLocationSkill) mechanic).castAtLocation(data, target));
            else
                sender.sendMessage(name + " @ " + target + ": cannot target a location");
        }
    }

    private void check(CommandSender sender, Entity entity, String conditionLine) {
        SkillCondition condition = getCondition(conditionLine);
        if (condition == null) {
            sender.sendMessage("Unknown condition " + conditionLine);
            return;
        }
        AbstractEntity target = BukkitAdapter.adapt(entity);
        sender.sendMessage(new MythicLineConfig(conditionLine).getKey() + " @ " + target + ": " + ((IEntityCondition) condition).check(target));
    }

    private static Entity findEntity(String nameOrId) {
        for (Player player : Bukkit.getOnlinePlayers())
            if (player.getName().equalsIgnoreCase(nameOrId))
                return player;
        try {
            return Bukkit.getEntity(UUID.fromString(nameOrId));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * {@code @self}: the caster.
     */
    private static class SelfTargeter extends IEntitySelector {
        SelfTargeter(MythicLineConfig mlc) {
            super(mlc);
        }

        @Override
        public Collection<AbstractEntity> getEntities(SkillMetadata data) {
            return Collections.singletonList(data.getCaster().getEntity());
        }
    }

    /**
     * {@code @PlayerByName{name=…}}: the online player of that name, if any.
     */
    private static class PlayerByNameTargeter extends IEntitySelector {
        private final String name;

        PlayerByNameTargeter(MythicLineConfig mlc) {
            super(mlc);
            name = mlc.getString(new String[] {"name"}, "");
        }

        @Override
        public Collection<AbstractEntity> getEntities(SkillMetadata data) {
            List<AbstractEntity> found = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers())
                if (player.getName().equalsIgnoreCase(name))
                    found.add(BukkitAdapter.adapt(player));
            return found;
        }
    }
}
