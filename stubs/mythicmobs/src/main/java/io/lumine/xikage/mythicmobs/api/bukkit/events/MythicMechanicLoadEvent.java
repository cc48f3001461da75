// Stand-in for MythicMobs 4 (io.lumine.xikage.mythicmobs.api.bukkit.events.MythicMechanicLoadEvent): only the members this plug-in calls.
package io.lumine.xikage.mythicmobs.api.bukkit.events;

import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.SkillMechanic;
import io.lumine.xikage.mythicmobs.skills.mechanics.CustomMechanic;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a skill line names a mechanic MythicMobs does not know, so that another plug-in can
 * build it and register it here.
 */
public class MythicMechanicLoadEvent extends Event {

    private static final HandlerList handlers = new HandlerList();

    private final String mechanicName;
    private final CustomMechanic container;
    private final MythicLineConfig config;
    private SkillMechanic mechanic;

    public MythicMechanicLoadEvent(String mechanicName, CustomMechanic container, MythicLineConfig config) {
        this.mechanicName = mechanicName;
        this.container = container;
        this.config = config;
    }

    public String getMechanicName() {
        return mechanicName;
    }

    public CustomMechanic getContainer() {
        return container;
    }

    public MythicLineConfig getConfig() {
        return config;
    }

    public void register(SkillMechanic mechanic) {
        this.mechanic = mechanic;
    }

    /**
     * The mechanic a listener registered, or null when none claimed the name.
     */
    public SkillMechanic getMechanic() {
        return mechanic;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
