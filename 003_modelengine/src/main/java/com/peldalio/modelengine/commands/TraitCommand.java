/*
 * Groups the trait-editing subcommands under the name "trait" and defines three of them that
 * change settings on the sender's ModelTrait: pitch lock, yaw lock and step height. The parent
 * registers the model, state and tag subcommands together with its own nested ones, and has no
 * action or completions of its own. Each nested command fetches the trait with getTrait, changes
 * it only when that result is non-null and exactly one argument was given, and returns true either
 * way. None of these commands is marked console-friendly.
 */
package com.peldalio.modelengine.commands;

import com.peldalio.modelengine.citizens.ModelTrait;
import com.peldalio.modelengine.commands.trait.TraitModelCommand;
import com.peldalio.modelengine.commands.trait.TraitStateCommand;
import com.peldalio.modelengine.commands.trait.TraitTagCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

public class TraitCommand extends MECommand {

    public TraitCommand(MECommand parent) {
        super(parent);
        // Each child is built with this instance as its parent, so all six are registered beneath
        // "trait".
        addSubCommands(
                new TraitModelCommand(this),
                new TraitStateCommand(this),
                new TraitTagCommand(this),
                new LockPitch(this),
                new LockYaw(this),
                new StepHeight(this)
        );
    }

    @Override
    public boolean onCommand(CommandSender commandSender, String[] strings) {
        // Performs no action of its own and reports false.
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender commandSender, String[] strings) {
        // Returns null rather than a list, so this level offers no suggestions of its own.
        return null;
    }

    @Override
    public String getPermissionNode() {
        return "modelengine.command.trait";
    }

    @Override
    public boolean isConsoleFriendly() {
        return false;
    }

    @Override
    public String getName() {
        return "trait";
    }

    protected static class LockPitch extends MECommand {

        public LockPitch(MECommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(CommandSender commandSender, String[] strings) {

            // getTrait can yield null, which is checked below; in that case nothing is changed.
            ModelTrait trait = getTrait(commandSender);
            if(trait != null) {
                // Only exactly one argument is applied; zero or several arguments leave the lock
                // as it was.
                if(strings.length == 1) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes"
                    // or "1" set the lock to false.
                    trait.setLockPitch(Boolean.parseBoolean(strings[0]));
                }
            }
            // Reports true on every path, including when no trait was found or the argument count
            // was wrong.
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender commandSender, String[] strings) {

            // The same two values are offered whatever the user has typed; they are not filtered
            // by prefix.
            List<String> tabs = new ArrayList<>();
            tabs.add("true");
            tabs.add("false");

            return tabs;
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.trait.lockpitch";
        }

        @Override
        public boolean isConsoleFriendly() {
            return false;
        }

        @Override
        public String getName() {
            return "lockpitch";
        }
    }

    protected static class LockYaw extends MECommand {

        public LockYaw(MECommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(CommandSender commandSender, String[] strings) {

            ModelTrait trait = getTrait(commandSender);
            if(trait != null) {
                if(strings.length == 1) {
                    // Same rule as lockpitch: only "true" in any letter case locks yaw, any other
                    // single word unlocks it.
                    trait.setLockYaw(Boolean.parseBoolean(strings[0]));
                }
            }
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender commandSender, String[] strings) {

            List<String> tabs = new ArrayList<>();
            tabs.add("true");
            tabs.add("false");

            return tabs;
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.trait.lockyaw";
        }

        @Override
        public boolean isConsoleFriendly() {
            return false;
        }

        @Override
        public String getName() {
            return "lockyaw";
        }
    }

    protected static class StepHeight extends MECommand {

        public StepHeight(MECommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(CommandSender commandSender, String[] strings) {

            ModelTrait trait = getTrait(commandSender);
            if(trait != null) {
                if(strings.length == 1) {
                    // Float.parseFloat accepts text such as "0.5" or "1"; text that is not a
                    // number throws NumberFormatException out of this method.
                    trait.setStepHeight(Float.parseFloat(strings[0]));
                }
            }
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender commandSender, String[] strings) {
            // No suggestions are offered for the numeric value.
            return new ArrayList<>();
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.trait.stepheight";
        }

        @Override
        public boolean isConsoleFriendly() {
            return false;
        }

        @Override
        public String getName() {
            return "stepheight";
        }
    }
}
