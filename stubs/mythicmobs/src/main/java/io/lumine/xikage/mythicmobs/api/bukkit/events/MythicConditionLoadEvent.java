// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.api.bukkit.events.MythicConditionLoadEvent): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.api.bukkit.events;

import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.SkillCondition;
import io.lumine.xikage.mythicmobs.skills.conditions.all.CustomCondition;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a skill line names a condition MythicMobs does not know, so that another plug-in can
 * build it and register it here.
 */
public class MythicConditionLoadEvent extends Event {

    private static final HandlerList handlers = new HandlerList();

    private final String conditionName;
    private final CustomCondition container;
    private final MythicLineConfig config;
    private SkillCondition condition;

    public MythicConditionLoadEvent(String conditionName, CustomCondition container, MythicLineConfig config) {
        this.conditionName = conditionName;
        this.container = container;
        this.config = config;
    }

    public String getConditionName() {
        return conditionName;
    }

    public CustomCondition getContainer() {
        return container;
    }

    public MythicLineConfig getConfig() {
        return config;
    }

    public void register(SkillCondition condition) {
        this.condition = condition;
    }

    /**
     * The condition a listener registered, or null when none claimed the name.
     */
    public SkillCondition getCondition() {
        return condition;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
