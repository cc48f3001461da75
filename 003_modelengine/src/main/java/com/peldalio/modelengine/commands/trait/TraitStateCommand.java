/*
 * Defines the "state" command branch for a model trait, with add, remove and clear subcommands
 * registered when the branch is built. Each subcommand gets the sender's ModelTrait through
 * getTrait and stops quietly when there is none. It then maps its arguments onto the trait's state
 * methods. A first argument of "*" selects the trait-wide overloads that take no model id, while
 * any other first argument is passed on as the model id. Tab completion follows the same argument
 * positions, drawing model ids from the trait, state names from blueprint animations or active
 * models, and fixed hints for numeric values.
 */
package com.peldalio.modelengine.commands.trait;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.citizens.ModelTrait;
import com.peldalio.modelengine.commands.MECommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups add, remove and clear under "state". The parent does nothing on its own: onCommand
 * returns false and onTabComplete returns null.
 */
public class TraitStateCommand extends MECommand {

    public TraitStateCommand(MECommand parent) {
        super(parent);

        // Each subcommand receives this instance as its parent, which it hands on to MECommand.
        addSubCommands(new AddState(this),
                new RemoveState(this),
                new ClearState(this));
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

    /**
     * The subcommand nodes extend this node with ".add", ".remove" and ".clear".
     */
    @Override
    public String getPermissionNode() {
        return "modelengine.command.trait.state";
    }

    /**
     * Returns false here and in every subcommand in this file.
     */
    @Override
    public boolean isConsoleFriendly() {
        return false;
    }

    @Override
    public String getName() {
        return "state";
    }

    /**
     * Adds a state to one model, or through the model-less overload when the model id is "*".
     * Missing lerp in, lerp out and speed values are filled with defaults.
     */
    protected static class AddState extends MECommand {

        public AddState(MECommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(@NotNull CommandSender commandSender, @NotNull String[] strings) {
            // Every subcommand starts this way: without a trait the command ends with true and
            // changes nothing.
            ModelTrait trait = getTrait(commandSender);
            if (trait == null) {
                return true;
            }
            // An empty argument list is a no-op rather than an error.
            if (strings.length <= 0) {
                return true;
            }
            // A "*" model id routes to the addState overload without a model id. strings[1] is
            // then the state, and the later arguments become lerp in, lerp out and speed.
            if ("*".equals(strings[0])) {
                // The argument count sets how many optional values were given; missing ones
                // default to 0, 0 and 1. For example "* walk 5" calls addState("walk", 5, 0, 1,
                // true). A count of 1, or any count above 5, reaches default and adds nothing.
                switch (strings.length) {
                    case 2 -> trait.addState(strings[1],
                            0,
                            0,
                            1,
                            true);
                    case 3 -> trait.addState(strings[1],
                            Integer.parseInt(strings[2]),
                            0,
                            1,
                            true);
                    case 4 -> trait.addState(strings[1],
                            Integer.parseInt(strings[2]),
                            Integer.parseInt(strings[3]),
                            1,
                            true);
                    // Speed goes through Float.parseFloat, so "0.5" is accepted. The lerp values
                    // go through Integer.parseInt, so a value like "2.5" throws
                    // NumberFormatException.
                    case 5 -> trait.addState(strings[1],
                            Integer.parseInt(strings[2]),
                            Integer.parseInt(strings[3]),
                            Float.parseFloat(strings[4]),
                            true);
                    default -> {
                    }
                }

            } else {
                // Here strings[0] is a model id passed as the first parameter, with the same
                // defaults. For example "head walk 5 10" calls addState("head", "walk", 5, 10, 1,
                // true).
                switch (strings.length) {
                    case 2 -> trait.addState(strings[0],
                            strings[1],
                            0,
                            0,
                            1,
                            true);
                    case 3 -> trait.addState(strings[0],
                            strings[1],
                            Integer.parseInt(strings[2]),
                            0,
                            1,
                            true);
                    case 4 -> trait.addState(strings[0],
                            strings[1],
                            Integer.parseInt(strings[2]),
                            Integer.parseInt(strings[3]),
                            1,
                            true);
                    case 5 -> trait.addState(strings[0],
                            strings[1],
                            Integer.parseInt(strings[2]),
                            Integer.parseInt(strings[3]),
                            Float.parseFloat(strings[4]),
                            true);
                    default -> {
                    }
                }
            }
            return true;
        }

        @Nullable
        @Override
        public List<String> onTabComplete(@NotNull CommandSender commandSender, @NotNull String[] strings) {
            // Suggestions are filtered by the prefix of the argument being typed. Hints such as
            // "*" or "[state]" appear only while that argument is still empty.
            List<String> tabs = new ArrayList<>();
            ModelTrait trait = getTrait(commandSender);
            if (trait == null) {
                return tabs;
            }

            // strings.length is the position being completed: 1 model id, 2 state, 3 lerp in, 4
            // lerp out, 5 speed. Any other length gets an empty list.
            switch (strings.length) {
                case 1 -> {
                    if (strings[0].isEmpty()) {
                        tabs.add("*");
                    }
                    for (String modelId : trait.getModels()) {
                        if (modelId.startsWith(strings[0])) {
                            tabs.add(modelId);
                        }
                    }
                    return tabs;
                }
                case 2 -> {
                    if (strings[1].isEmpty()) {
                        tabs.add("[state]");
                    }
                    String modelid = strings[0];
                    // For "*", animation names from every model on the trait are gathered, so a
                    // name shared by two models is listed twice.
                    if ("*".equals(modelid)) {
                        for (String model : trait.getModels()) {
                            for (String state : ModelEngineAPI.getModelBlueprint(model).getAnimations().keySet()) {
                                if (state.startsWith(strings[1])) {
                                    tabs.add(state);
                                }
                            }
                        }
                    } else {
                        // For an unknown model id the lookup returns null, so the list holds only
                        // the "[state]" hint, if it was added.
                        ModelBlueprint blueprint = ModelEngineAPI.getModelBlueprint(modelid);
                        if (blueprint == null) {
                            return tabs;
                        }
                        for (String state : ModelEngineAPI.getModelBlueprint(modelid).getAnimations().keySet()) {
                            if (state.startsWith(strings[1])) {
                                tabs.add(state);
                            }
                        }
                    }
                    return tabs;
                }
                case 3 -> {
                    if (strings[2].isEmpty()) {
                        tabs.add("[lerp in]");
                    }
                    // Besides the hint, the default 0 is always offered. The later cases offer 0
                    // for lerp out and 1 for speed, matching onCommand's defaults.
                    tabs.add("0");
                    return tabs;
                }
                case 4 -> {
                    if (strings[3].isEmpty()) {
                        tabs.add("[lerp out]");
                    }
                    tabs.add("0");
                    return tabs;
                }
                case 5 -> {
                    if (strings[4].isEmpty()) {
                        tabs.add("[speed]");
                    }
                    tabs.add("1");
                    return tabs;
                }
            }
            return tabs;
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.trait.state.add";
        }

        @Override
        public boolean isConsoleFriendly() {
            return false;
        }

        @Override
        public String getName() {
            return "add";
        }
    }

    /**
     * Removes one state from a model, or through the model-less overload when the model id is "*".
     */
    protected static class RemoveState extends MECommand {

        public RemoveState(MECommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(@NotNull CommandSender commandSender, @NotNull String[] strings) {
            ModelTrait trait = getTrait(commandSender);
            if (trait == null) {
                return true;
            }
            // Acts only on exactly two arguments. Any other count, including extra trailing words,
            // changes nothing and still returns true.
            if (strings.length == 2) {
                if ("*".equals(strings[0])) {
                    trait.removeState(strings[1]);
                } else {
                    trait.removeState(strings[0], strings[1]);
                }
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
                    if (strings[0].isEmpty()) {
                        tabs.add("*");
                    }
                    for (String modelId : trait.getModels()) {
                        if (modelId.startsWith(strings[0])) {
                            tabs.add(modelId);
                        }
                    }
                    return tabs;
                }
                case 2 -> {
                    if (strings[1].isEmpty()) {
                        tabs.add("[state]");
                    }
                    String modelid = strings[0];
                    // Unlike add, state names here come from each active model's getStates rather
                    // than from blueprint animations.
                    if ("*".equals(modelid)) {
                        for (String model : trait.getModels()) {
                            for (String state : trait.getModeledEntity().getActiveModel(model).getStates()) {
                                if (state.startsWith(strings[1])) {
                                    tabs.add(state);
                                }
                            }
                        }
                    } else {
                        // A model id with no active model on the entity gets no state suggestions
                        // beyond the hint.
                        ActiveModel model = trait.getModeledEntity().getActiveModel(modelid);
                        if (model == null) {
                            return tabs;
                        }
                        for (String state : model.getStates()) {
                            if (state.startsWith(strings[1])) {
                                tabs.add(state);
                            }
                        }
                    }
                    return tabs;
                }

            }
            // Positions past the state name get an empty list.
            return tabs;
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.trait.state.remove";
        }

        @Override
        public boolean isConsoleFriendly() {
            return false;
        }

        @Override
        public String getName() {
            return "remove";
        }
    }

    /**
     * Clears states for a single model, or through the no-argument removeAllState when given "*".
     */
    protected static class ClearState extends MECommand {

        public ClearState(MECommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(@NotNull CommandSender commandSender, @NotNull String[] strings) {
            ModelTrait trait = getTrait(commandSender);
            if (trait == null) {
                return true;
            }
            // Only strings[0] is read. Further arguments are ignored, and an empty list does
            // nothing.
            if (strings.length > 0) {
                if ("*".equals(strings[0])) {
                    trait.removeAllState();
                } else {
                    trait.removeAllState(strings[0]);
                }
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

            // Only the model id position is completed, offering "*" and the trait's model ids.
            if (strings.length == 1) {
                if (strings[0].isEmpty()) {
                    tabs.add("*");
                }
                for (String modelId : trait.getModels()) {
                    if (modelId.startsWith(strings[0])) {
                        tabs.add(modelId);
                    }
                }
                return tabs;
            }
            return tabs;
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.trait.state.clear";
        }

        @Override
        public boolean isConsoleFriendly() {
            return false;
        }

        @Override
        public String getName() {
            return "clear";
        }
    }

}
