/*
 * A leaf command whose behaviour is passed in as a BiPredicate. The name sets both getName and the
 * permission node modelengine.command.<name>, so the name "reload" gives
 * modelengine.command.reload. Tab completion always returns null, and the console flag is stored
 * exactly as given.
 */
package com.peldalio.modelengine.command;

import com.peldalio.modelengine.api.command.AbstractCommand;

import java.util.List;
import java.util.function.BiPredicate;

import org.bukkit.command.CommandSender;

public class TemplateCommand extends AbstractCommand {

    private final String name;
    private final BiPredicate<CommandSender, String[]> onCommand;
    private final boolean console;
    public TemplateCommand(AbstractCommand parent, String name, BiPredicate<CommandSender, String[]> onCommand, boolean console) {
        super(parent);
        this.name = name;
        this.onCommand = onCommand;
        this.console = console;
    }

    @Override
    public boolean onCommand(CommandSender sender, String[] args) {
        // The predicate's result is returned unchanged as the command's success value.
        return this.onCommand.test(sender, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        return null;
    }

    @Override
    public String getPermissionNode() {
        return "modelengine.command." + this.name;
    }

    @Override
    public boolean isConsoleFriendly() {
        return this.console;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
