// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.api.bukkit.events.MythicTargeterLoadEvent): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.api.bukkit.events;

import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.SkillTargeter;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a skill line names a targeter MythicMobs does not know, so that another plug-in can
 * build it and register it here.
 */
public class MythicTargeterLoadEvent extends Event {

    private static final HandlerList handlers = new HandlerList();

    private final String targeterName;
    private final MythicLineConfig config;
    private SkillTargeter targeter;

    public MythicTargeterLoadEvent(String targeterName, MythicLineConfig config) {
        this.targeterName = targeterName;
        this.config = config;
    }

    public String getTargeterName() {
        return targeterName;
    }

    public MythicLineConfig getConfig() {
        return config;
    }

    public void register(SkillTargeter targeter) {
        this.targeter = targeter;
    }

    /**
     * The targeter a listener registered, or null when none claimed the name.
     */
    public SkillTargeter getTargeter() {
        return targeter;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
