/*
 * Provides the "tag" command branch with two subcommands that edit a model trait's nametags: one
 * sets a tag's name and the other sets whether that name is shown. Both get the sender's
 * ModelTrait through getTrait and return true without changes when there is none. Both take the
 * tag id as the first argument and complete it from the nametag handler's getAllTags list. The
 * parent does nothing by itself: onCommand returns false and onTabComplete returns null.
 */
package com.peldalio.modelengine.commands.trait;

import com.peldalio.modelengine.citizens.ModelTrait;
import com.peldalio.modelengine.commands.MECommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TraitTagCommand extends MECommand {

    public TraitTagCommand(MECommand parent) {
        super(parent);

        addSubCommands(new SetName(this),
                new SetVisibility(this));
    }

    @Override
    public boolean onCommand(@NotNull CommandSender commandSender, @NotNull String[] strings) {
        return false;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender commandSender, @NotNull String[] strings) {
        return null;
    }

    @Override
    public String getPermissionNode() {
        return "modelengine.command.trait.tag";
    }

    @Override
    public boolean isConsoleFriendly() {
        return false;
    }

    @Override
    public String getName() {
        return "tag";
    }

    /**
     * Sets the name of the tag given first; all later arguments together form the name.
     */
    protected static class SetName extends MECommand {

        public SetName(MECommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(@NotNull CommandSender commandSender, @NotNull String[] strings) {
            ModelTrait trait = getTrait(commandSender);
            if (trait == null) {
                return true;
            }
            // At least a tag id and one word are needed; with fewer arguments nothing changes.
            if (strings.length >= 2) {
                StringBuilder builder = new StringBuilder();
                // Words are rejoined with single spaces and the trailing space is trimmed. So
                // "head Big Bob" calls setName("head", "Big Bob", true).
                for (int i = 1; i < strings.length; i++) {
                    builder.append(strings[i]).append(" ");
                }
                trait.setName(strings[0], builder.toString().trim(),true);
            }
            return true;
        }

        @Nullable
        @Override
        public List<String> onTabComplete(@NotNull CommandSender commandSender, @NotNull String[] strings) {
            List<String> tabs = new ArrayList<>();
            ModelTrait trait = getTrait(commandSender);
            if (trait == null) {
                return tabs;
            }

            // Only the tag id position is completed, because the name is free text.
            if (strings.length == 1) {
                for (String boneId : trait.getModeledEntity().getNametagHandler().getAllTags()) {
                    if (boneId.startsWith(strings[0])) {
                        tabs.add(boneId);
                    }
                }
            }
            return tabs;
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.trait.set";
        }

        @Override
        public boolean isConsoleFriendly() {
            return false;
        }

        @Override
        public String getName() {
            return "set";
        }
    }

    /**
     * Sets whether a tag's name is shown, using setShowName.
     */
    protected static class SetVisibility extends MECommand {

        public SetVisibility(MECommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(@NotNull CommandSender commandSender, @NotNull String[] strings) {
            ModelTrait trait = getTrait(commandSender);
            if (trait == null) {
                return true;
            }
            if (strings.length >= 2) {
                // Boolean.parseBoolean returns true only for "true" in any letter case, so "yes"
                // or any other word gives false. Arguments after the second are ignored.
                trait.setShowName(strings[0], Boolean.parseBoolean(strings[1]), true);
            }
            return true;
        }

        @Nullable
        @Override
        public List<String> onTabComplete(@NotNull CommandSender commandSender, @NotNull String[] strings) {
            List<String> tabs = new ArrayList<>();
            ModelTrait trait = getTrait(commandSender);
            if (trait == null) {
                return tabs;
            }

            switch (strings.length) {
                case 1 -> {
                    for (String boneId : trait.getModeledEntity().getNametagHandler().getAllTags()) {
                        if (boneId.startsWith(strings[0])) {
                            tabs.add(boneId);
                        }
                    }
                    return tabs;
                }
                // Both values are offered unfiltered, whatever has been typed so far.
                case 2 -> {
                    tabs.add("true");
                    tabs.add("false");
                    return tabs;
                }
            }
            return tabs;
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.trait.show";
        }

        @Override
        public boolean isConsoleFriendly() {
            return false;
        }

        @Override
        public String getName() {
            return "show";
        }
    }


}
