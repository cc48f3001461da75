/*
 * Builds the root of the command tree from the API and hangs the disguise, reload, undisguise and
 * summon commands under it. The trait branch is added only when Citizens is present. The root has
 * no name and no behaviour of its own; it only supplies the base permission node and console
 * access.
 */
package com.peldalio.modelengine.commands;

import com.peldalio.modelengine.ModelEngine;
import com.peldalio.modelengine.api.ModelEngineAPI;

import java.util.List;

import org.bukkit.command.CommandSender;

public class BaseCommand extends MECommand {
    public BaseCommand(ModelEngineAPI api) {
        super(api);

        addSubCommands(
                new DisguiseCommand(this),
                new ReloadCommand(this),
                new UndisguiseCommand(this),
                new SummonCommand(this));

        // The trait commands need Citizens, so they are added only when the core's hasCitizens
        // flag is set; otherwise they never exist in the tree.
        if(ModelEngine.core.hasCitizens)
            addSubCommands(new TraitCommand(this));
    }

    @Override
    public boolean onCommand(CommandSender sender, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        return null;
    }

    @Override
    public String getPermissionNode() {
        return "modelengine.command";
    }

    @Override
    public boolean isConsoleFriendly() {
        return true;
    }

    @Override
    public String getName() {
        return null;
    }
}
