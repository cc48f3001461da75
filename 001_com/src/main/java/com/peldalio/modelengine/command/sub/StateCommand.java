/*
 * Groups three subcommands that start, stop and list animations on the models of the sender's
 * current selection, which they read from SelectCommand.SELECTED. Add and remove take a model id
 * of the selected entity and then an animation name, while list takes an optional model id. A
 * missing selection, a model id the entity does not have, or too few arguments makes a subcommand
 * return false without acting. The parent command performs nothing itself and always returns true.
 */
package com.peldalio.modelengine.command.sub;

import com.peldalio.modelengine.api.animation.AnimationHandler;
import com.peldalio.modelengine.api.animation.property.IAnimationProperty;
import com.peldalio.modelengine.api.command.AbstractCommand;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.command.MECommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

public class StateCommand extends AbstractCommand {

    public StateCommand(AbstractCommand parent) {
        super(parent);
        // Registers the add, remove and list subcommands, each with this command as parent.
        addSubCommands(new AddStateCommand(this));
        addSubCommands(new RemoveStateCommand(this));
        addSubCommands(new ListStateCommand(this));
    }

    @Override
    public boolean onCommand(CommandSender sender, String[] args) {
        // No work happens here; the actions live in the subcommands registered in the constructor.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        // Returns null rather than a list, offering no suggestions of its own.
        return null;
    }

    @Override
    public String getPermissionNode() {
        return "modelengine.command.state";
    }

    @Override
    public boolean isConsoleFriendly() {
        return true;
    }

    @Override
    public String getName() {
        return "state";
    }

    /**
     * Starts an animation: args[0] is the model id and args[1] the animation name; further
     * arguments are ignored.
     */
    static class AddStateCommand extends AbstractCommand {

        public AddStateCommand(AbstractCommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(CommandSender sender, String[] args) {
            if (args.length < 2)
                return false;

            // A selection made earlier with the select command is required; without it nothing is
            // played.
            ModeledEntity modeledEntity = SelectCommand.SELECTED.get(sender);
            if (modeledEntity == null)
                return false;

            ActiveModel model = modeledEntity.getModel(args[0]);
            if (model == null)
                return false;

            // Only names defined in the model's blueprint are accepted, so an unknown name returns
            // false instead of reaching the handler.
            if (!model.getBlueprint().getAnimations().containsKey(args[1]))
                return false;

            AnimationHandler handler = model.getAnimationHandler();
            handler.playAnimation(args[1], 0, 0, 1, true);
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, String[] args) {
            ModeledEntity modeledEntity = SelectCommand.SELECTED.get(sender);
            if (modeledEntity == null)
                return null;

            List<String> list = new ArrayList<>();
            // Completes the model id for the first argument, then the animations defined in that
            // model's blueprint for the second; any later argument gets an empty list.
            switch (args.length) {
            case 1 -> MECommand.getModelIdTabComplete(list, args[0], modeledEntity);
            case 2 -> {
                ActiveModel model = modeledEntity.getModel(args[0]);
                // An unknown model id in the first argument yields no animation suggestions.
                if (model == null)
                    return list;

                MECommand.getStateTabComplete(list, args[1], model.getBlueprint());
            }
            }
            return list;
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.state.add";
        }

        @Override
        public boolean isConsoleFriendly() {
            return true;
        }

        @Override
        public String getName() {
            return "add";
        }
    }

    /**
     * Stops an animation by name on the chosen model; unlike add, the name is not checked against
     * the blueprint and is passed straight to stopAnimation.
     */
    static class RemoveStateCommand extends AbstractCommand {

        public RemoveStateCommand(AbstractCommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(CommandSender sender, String[] args) {
            if (args.length < 2)
                return false;

            ModeledEntity modeledEntity = SelectCommand.SELECTED.get(sender);
            if (modeledEntity == null)
                return false;

            ActiveModel model = modeledEntity.getModel(args[0]);
            if (model == null)
                return false;

            AnimationHandler handler = model.getAnimationHandler();
            handler.stopAnimation(args[1]);
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, String[] args) {
            ModeledEntity modeledEntity = SelectCommand.SELECTED.get(sender);
            if (modeledEntity == null)
                return null;

            List<String> list = new ArrayList<>();
            switch (args.length) {
            case 1 -> MECommand.getModelIdTabComplete(list, args[0], modeledEntity);
            case 2 -> {
                ActiveModel model = modeledEntity.getModel(args[0]);
                if (model == null)
                    return list;

                // Uses the overload taking the active model rather than its blueprint, as add
                // does.
                MECommand.getStateTabComplete(list, args[1], model);
            }
            }
            return list;
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.state.remove";
        }

        @Override
        public boolean isConsoleFriendly() {
            return true;
        }

        @Override
        public String getName() {
            return "remove";
        }
    }

    /**
     * Sends animation names from each model's animation handler: with no argument, one line per
     * model of the selection; with a model id, only that model.
     */
    static class ListStateCommand extends AbstractCommand {

        public ListStateCommand(AbstractCommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(CommandSender sender, String[] args) {
            ModeledEntity modeledEntity = SelectCommand.SELECTED.get(sender);
            if (modeledEntity == null)
                return false;

            StringBuilder builder = new StringBuilder();
            switch (args.length) {
            case 0 -> {
                // Each key is looked up again through getModel to reach the model's animation
                // handler.
                for(String modelId : modeledEntity.getModels().keySet()) {
                    ActiveModel model = modeledEntity.getModel(modelId);
                    builder.append(modelId).append(": ");
                    for(IAnimationProperty animation : model.getAnimationHandler().getAnimations())
                        builder.append(animation.getName()).append(", ");
                    // Drops the trailing separator after the last name, so "body: idle, walk, "
                    // becomes "body: idle, walk" before the newline.
                    builder.delete(builder.length() - 2, builder.length()).append("\n");
                }
            }
            case 1 -> {
                ActiveModel model = modeledEntity.getModel(args[0]);
                // An unknown model id returns false before any message is sent.
                if (model == null)
                    return false;
                builder.append(args[0]).append(": ");
                for(IAnimationProperty animation : model.getAnimationHandler().getAnimations())
                    builder.append(animation.getName()).append(", ");
                // Same trimming as above but without a newline, since only one model is listed.
                builder.delete(builder.length() - 2, builder.length());
            }
            }
            sender.sendMessage(builder.toString());
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, String[] args) {
            ModeledEntity modeledEntity = SelectCommand.SELECTED.get(sender);
            if (modeledEntity == null)
                return null;

            List<String> list = new ArrayList<>();
            // Only the first argument, the model id, is completed.
            if (args.length == 1)
                MECommand.getModelIdTabComplete(list, args[0], modeledEntity);
            return list;
        }

        @Override
        public String getPermissionNode() {
            return "modelengine.command.state.list";
        }

        @Override
        public boolean isConsoleFriendly() {
            return true;
        }

        @Override
        public String getName() {
            return "list";
        }
    }
}
