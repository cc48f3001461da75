/*
 * Provides the "model" trait subcommand and its add, remove and clear children, which change the
 * list of models on the sender's ModelTrait. The parent only registers the three children and does
 * no work itself. Each child gets the trait through getTrait and does nothing when that is null.
 * The add command fills any argument the user left out with a fixed default, and its tab
 * completion walks the same argument positions, offering registered model ids, boolean values,
 * animation mode letters and a body clamp value. Remove completes only from the models the trait
 * already holds.
 */
package com.peldalio.modelengine.commands.trait;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.util.ConfigManager;
import com.peldalio.modelengine.citizens.ModelTrait;
import com.peldalio.modelengine.commands.MECommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

public class TraitModelCommand extends MECommand {

    public TraitModelCommand(MECommand parent) {
        super(parent);
        addSubCommands(
                new AddModel(this),
                new RemoveModel(this),
                new ClearModel(this)
        );
    }

    @Override
    public boolean onCommand(CommandSender commandSender, String[] strings) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender commandSender, String[] strings) {
        return null;
    }

    @Override
    public String getPermissionNode() {
        return "modelengine.command.trait.model";
    }

    @Override
    public boolean isConsoleFriendly() {
        return false;
    }

    @Override
    public String getName() {
        return "model";
    }

    protected static class AddModel extends MECommand {

        public AddModel(MECommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(CommandSender commandSender, String[] strings) {

            ModelTrait trait = getTrait(commandSender);
            if(trait != null) {
                // Arguments not given fall back to defaults
                switch (strings.length) {
                    // A lone model id, e.g. "foo", becomes addModel("foo", true, the configured
                    // default animation, true, 50.0, true).
                    case 1 -> {
                        trait.addModel(strings[0],
                                true,
                                ModelEngineAPI.api.getConfigManager().animation,
                                true,
                                50.0,
                                true);
                    }
                    // "foo false" sets the hitbox flag to false and keeps the remaining defaults.
                    case 2 -> {
                        trait.addModel(strings[0],
                                Boolean.parseBoolean(strings[1]),
                                ModelEngineAPI.api.getConfigManager().animation,
                                true,
                                50.0,
                                true);
                    }
                    // From here on the third argument is converted by AnimationMode.get and the
                    // configured default animation is no longer used.
                    case 3 -> {
                        trait.addModel(strings[0],
                                Boolean.parseBoolean(strings[1]),
                                ConfigManager.AnimationMode.get(strings[2]),
                                true,
                                50.0,
                                true);
                    }
                    case 4 -> {
                        trait.addModel(strings[0],
                                Boolean.parseBoolean(strings[1]),
                                ConfigManager.AnimationMode.get(strings[2]),
                                Boolean.parseBoolean(strings[3]),
                                50.0,
                                true);
                    }
                    // The fifth argument is parsed as a float and passed where the other cases
                    // pass 50.0, so "30" arrives as 30.0. No argument count changes the sixth
                    // value, which is always true. Zero arguments or more than five match no case,
                    // so nothing is added.
                    case 5 -> {
                        trait.addModel(strings[0],
                                Boolean.parseBoolean(strings[1]),
                                ConfigManager.AnimationMode.get(strings[2]),
                                Boolean.parseBoolean(strings[3]),
                                Float.parseFloat(strings[4]),
                                true);
                    }
                }
            }
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender commandSender, String[] strings) {
            List<String> tabs = new ArrayList<>();
            // The array length is the position of the argument being typed, and its last element
            // holds the partial text.
            switch (strings.length) {
                case 1 -> {
                    // Keeps registered ids that start with the typed text: "dr" offers ids
                    // beginning with "dr", and empty text offers every id, since any string starts
                    // with "".
                    for(String modelId : ModelEngineAPI.api.getModelManager().getModelRegistry().getRegisteredModel().keySet())
                        if(modelId.startsWith(strings[0]))
                            tabs.add(modelId);
                    return tabs;
                }
                case 2 -> {
                    // The bracketed label appears only while the argument is still empty, as a
                    // hint of its meaning; true and false are offered in every case and are not
                    // filtered by prefix.
                    if(strings[1].isEmpty())
                        tabs.add("[hitbox]");
                    tabs.add("true");
                    tabs.add("false");
                    return tabs;
                }
                case 3 -> {
                    if(strings[2].isEmpty())
                        tabs.add("[animation mode]");
                    // These letters are the only animation mode values suggested, and onCommand
                    // passes them to AnimationMode.get.
                    tabs.add("A");
                    tabs.add("B");
                    return tabs;
                }
                case 4 -> {
                    if(strings[3].isEmpty())
                        tabs.add("[doDamageTint]");
                    tabs.add("true");
                    tabs.add("false");
                    return tabs;
                }
                case 5 -> {
                    if(strings[4].isEmpty())
                        tabs.add("[bodyClamp]");
                    // Matches the 50.0 default that onCommand uses when no fifth argument is
                    // given.
                    tabs.add("50");
                    return tabs;
                }
            }
            // Past the fifth argument, an empty list is returned.
            return tabs;
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.trait.model.add";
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

    protected static class RemoveModel extends MECommand {

        public RemoveModel(MECommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(CommandSender commandSender, String[] strings) {
            ModelTrait trait = getTrait(commandSender);
            // Only the first argument is used, and any extra arguments are ignored; with no
            // arguments nothing is removed.
            if(trait != null)
                if(strings.length > 0)
                    trait.removeModel(strings[0]);
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender commandSender, String[] strings) {

            ModelTrait trait = getTrait(commandSender);
            // Returns null here, whereas the other branches return a list.
            if(trait == null)
                return null;

            List<String> tabs = new ArrayList<>();
            if(strings.length == 1) {
                // Suggestions come from the trait's own models, filtered by the typed prefix, so
                // only ids the trait currently holds are offered.
                for(String modelId : trait.getModels())
                    if(modelId.startsWith(strings[0]))
                        tabs.add(modelId);
                return tabs;
            }

            return tabs;
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.trait.model.remove";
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

    protected static class ClearModel extends MECommand {

        public ClearModel(MECommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(CommandSender commandSender, String[] strings) {
            ModelTrait trait = getTrait(commandSender);
            if(trait != null)
                trait.clearModel();
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender commandSender, String[] strings) {
            // Clear takes no arguments, so nothing is suggested.
            return new ArrayList<>();
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.trait.model.clear";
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
