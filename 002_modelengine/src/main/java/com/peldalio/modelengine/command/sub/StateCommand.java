/*
 * Groups three subcommands that act on the animations of the modeled entity the sender picked with
 * select. Add starts an animation from a model's blueprint, remove stops one by name, and list
 * prints the animation names that each model's handler currently holds. Each subcommand reads
 * SelectCommand.SELECTED first and returns false when nothing is selected. The state command
 * itself does nothing and returns true, so only its subcommands have any effect.
 */
package com.peldalio.modelengine.command.sub;

import com.peldalio.modelengine.api.animation.AnimationHandler;
import com.peldalio.modelengine.api.animation.AnimationProperty;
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
        addSubCommands(new AddStateCommand(this));
        addSubCommands(new RemoveStateCommand(this));
        addSubCommands(new ListStateCommand(this));
    }

    @Override
    public boolean onCommand(CommandSender sender, String[] args) {
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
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
     * Expects a model id, then an animation name; returns false on missing arguments, no
     * selection, an unknown model, or a name the model's blueprint lacks.
     */
    static class AddStateCommand extends AbstractCommand {

        public AddStateCommand(AbstractCommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(CommandSender sender, String[] args) {
            if (args.length < 2)
                return false;

            // The selection comes from the shared map filled by the select command and is keyed by
            // the sender object.
            ModeledEntity entity = SelectCommand.SELECTED.get(sender);
            if (entity == null)
                return false;

            ActiveModel model = entity.getModel(args[0]);
            if (model == null)
                return false;

            if (!model.getBlueprint().getAnimations().containsKey(args[1]))
                return false;

            AnimationHandler handler = model.getAnimationHandler();

            // All three numeric values are fixed here; the command gives the sender no way to set
            // them.
            handler.playAnimation(args[1], 0.0, 0.0, 1.0);

            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, String[] args) {
            ModeledEntity entity = SelectCommand.SELECTED.get(sender);
            if (entity == null)
                return null;

            List<String> list = new ArrayList<>();

            // The first argument completes model ids of the selected entity, and the second
            // completes animation names from that model's blueprint, matching the blueprint check
            // in onCommand.
            switch (args.length) {
                case 1 -> MECommand.getModelIdTabComplete(list, args[0], entity);
                case 2 -> {
                    ActiveModel model = entity.getModel(args[0]);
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
     * Unlike add, this does not check the name against the blueprint; once the model is found it
     * always returns true, whatever stopAnimation does with the name.
     */
    static class RemoveStateCommand extends AbstractCommand {

        public RemoveStateCommand(AbstractCommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(CommandSender sender, String[] args) {
            if (args.length < 2)
                return false;

            ModeledEntity entity = SelectCommand.SELECTED.get(sender);
            if (entity == null)
                return false;

            ActiveModel model = entity.getModel(args[0]);
            if (model == null)
                return false;

            AnimationHandler handler = model.getAnimationHandler();

            handler.stopAnimation(args[1]);

            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, String[] args) {
            ModeledEntity entity = SelectCommand.SELECTED.get(sender);
            if (entity == null)
                return null;

            List<String> list = new ArrayList<>();

            switch (args.length) {
                case 1 -> MECommand.getModelIdTabComplete(list, args[0], entity);
                case 2 -> {
                    ActiveModel model = entity.getModel(args[0]);
                    if (model == null)
                        return list;

                    // Uses the ActiveModel overload, so completions come from the model rather
                    // than from its blueprint as in add.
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
     * With no arguments it lists every model of the selection, one per line; with one argument it
     * lists only that model and returns false if the model is unknown; with two or more arguments
     * no case matches and an empty message is sent.
     */
    static class ListStateCommand extends AbstractCommand {

        public ListStateCommand(AbstractCommand parent) {
            super(parent);
        }

        @Override
        public boolean onCommand(CommandSender sender, String[] args) {
            ModeledEntity entity = SelectCommand.SELECTED.get(sender);
            if (entity == null)
                return false;

            StringBuilder builder = new StringBuilder();

            switch (args.length) {
                case 0 -> {
                    entity.getModels().keySet().forEach(modelId -> {
                        ActiveModel model = entity.getModel(modelId);

                        builder.append(modelId).append(": ");
                        for (AnimationProperty animation : model.getAnimationHandler().getAnimations())
                            builder.append(animation.getBlueprintAnimation().getName()).append(", ");
                        // Trims the trailing ", " left by the loop, so "body: walk, idle, "
                        // becomes "body: walk, idle". With no animations it removes the ": "
                        // instead, leaving just "body".
                        builder.delete(builder.length() - 2, builder.length()).append("\n");
                    });
                }
                case 1 -> {
                    ActiveModel model = entity.getModel(args[0]);
                    if (model == null)
                        return false;

                    builder.append(args[0]).append(": ");
                    for (AnimationProperty animation : model.getAnimationHandler().getAnimations())
                        builder.append(animation.getBlueprintAnimation().getName()).append(", ");
                    // Same trim as above, but with no newline, since only one model is printed.
                    builder.delete(builder.length() - 2, builder.length());
                }
            }

            // An entity with no models leaves the builder empty, so an empty message is sent.
            sender.sendMessage(builder.toString());

            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, String[] args) {
            ModeledEntity entity = SelectCommand.SELECTED.get(sender);
            if (entity == null)
                return null;

            List<String> list = new ArrayList<>();

            // Only the model id is completed, because list takes no second argument.
            if (args.length == 1)
                MECommand.getModelIdTabComplete(list, args[0], entity);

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
