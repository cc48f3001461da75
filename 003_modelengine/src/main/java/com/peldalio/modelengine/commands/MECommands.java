/*
 * Handles the /meg command and its tab completion by sending the first argument to the reload,
 * trait, disguise or undisguise handler. Each handler checks its own modelengine.command.*
 * permission first. When that permission is missing, the handler returns true with no message, so
 * no usage text is shown either. All handlers work through the shared ModelEngineAPI.api instance,
 * whose model registry is read by both tab completion and disguise. Model reloading runs on an
 * asynchronous Bukkit task; the other handlers run on the calling thread.
 */
package com.peldalio.modelengine.commands;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.citizens.ModelTrait;
import com.peldalio.modelengine.model.MEModeledPlayer;

import java.util.ArrayList;
import java.util.List;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class MECommands implements CommandExecutor, TabCompleter {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String s, String[] args) {
        // Returning false makes Bukkit send the registered usage text. That happens for another
        // command name, an empty argument list or an unknown subcommand. Matching is
        // case-sensitive, so "Reload" also falls through to false.
        if ("meg".equalsIgnoreCase(command.getName()) && args.length > 0) {
            switch (args[0]) {
                case "reload" -> { return reload(sender, args); }
                case "trait" -> { return setTrait(sender, args); }
                case "disguise" -> { return disguise(sender, args); }
                case "undisguise" -> { return undisguise(sender, args); }
            }
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String s, String[] args) {
        // Non-player senders get null, which Bukkit treats as a request for its default completion
        // of online player names.
        if (!(sender instanceof Player))
            return null;
        List<String> list = new ArrayList<>();
        if ("meg".equalsIgnoreCase(command.getName())) {
            switch (args.length) {
                // Suggestions are prefix matches against the typed text, each filtered by its
                // permission. An empty first argument, as in "/meg ", matches all four names.
                case 1 -> {
                    if ("reload".startsWith(args[0]) && sender.hasPermission("modelengine.command.reload"))
                        list.add("reload");
                    if ("trait".startsWith(args[0]) && sender.hasPermission("modelengine.command.trait"))
                        list.add("trait");
                    if ("disguise".startsWith(args[0]) && sender.hasPermission("modelengine.command.disguise"))
                        list.add("disguise");
                    if ("undisguise".startsWith(args[0]) && sender.hasPermission("modelengine.command.undisguise"))
                        list.add("undisguise");
                }
                case 2 -> {
                    if ("reload".equals(args[0]) && sender.hasPermission("modelengine.command.reload")) {
                        if ("config".startsWith(args[1]))
                            list.add("config");
                        if ("models".startsWith(args[1]))
                            list.add("models");
                    } else if ("trait".equals(args[0]) && sender.hasPermission("modelengine.command.trait")) {
                        if ("modelId".startsWith(args[1]))
                            list.add("modelId");
                        if ("showName".startsWith(args[1]))
                            list.add("showName");
                    } else if ("disguise".equals(args[0]) && sender.hasPermission("modelengine.command.disguise")) {
                        // Offers every registered model key that starts with the typed text, so
                        // after a model reload the list reflects the newly registered models.
                        for (String model : ModelEngineAPI.api.getModelManager().getModelRegistry().getRegisteredModel().keySet())
                            if (model.startsWith(args[1]))
                                list.add(model);
                    }
                }
                // The third argument completes the value for trait and the view-self flag for
                // disguise, where only "true" changes anything.
                case 3 -> {
                    if ("trait".equals(args[0]) && sender.hasPermission("modelengine.command.trait")) {
                        if ("modelId".equals(args[1]))
                            for (String model : ModelEngineAPI.api.getModelManager().getModelRegistry().getRegisteredModel().keySet())
                                if (model.startsWith(args[2]))
                                    list.add(model);
                        if ("showName".equals(args[1])) {
                            list.add("true");
                            list.add("false");
                        }
                    } else if ("disguise".equals(args[0]) && sender.hasPermission("modelengine.command.disguise")) {
                        list.add("true");
                        list.add("false");
                    }
                }
            }
            return list;
        }
        return null;
    }

    /**
     * "/meg reload" with no further argument reloads both config and models. An unknown second
     * argument only prints the usage line.
     */
    private boolean reload(CommandSender sender, String[] args) {
        if (!sender.hasPermission("modelengine.command.reload"))
            return true;

        if (args.length == 1) {
            reloadConfig(sender);
            reloadModels(sender);
            return true;
        }

        switch (args[1]) {
            case "config" -> reloadConfig(sender);
            case "models" -> reloadModels(sender);
            default -> sender.sendMessage("Usage: /meg reload <config/models>");
        }

        return true;
    }

    private void reloadConfig(CommandSender sender) {
        // useAsync is read before and after readConfig so a change to the threading setting can be
        // detected. The message then tells the sender a restart is needed for that change.
        boolean async = ModelEngineAPI.api.getConfigManager().useAsync;
        ModelEngineAPI.api.getConfigManager().readConfig(true, false);
        if (async != ModelEngineAPI.api.getConfigManager().useAsync)
            sender.sendMessage(ChatColor.RED + "[Model Engine] Thread change detected. Please restart the server to apply those changes.");
        sender.sendMessage(ChatColor.GREEN + "[Model Engine] Config reloaded.");
    }

    private void reloadModels(CommandSender sender) {
        // Model generation runs on an asynchronous task and registration on the main thread, so
        // this method returns before models are loaded and the success messages arrive later.
        // The registry is cleared after
        // generateModels and before registerModels, so models whose files are gone do not stay
        // registered. The count sent is the registry size after re-registration.
        Bukkit.getScheduler().runTaskAsynchronously(ModelEngineAPI.api, () -> {
            ModelEngineAPI.api.getModelGenerator().generateModels();
            Bukkit.getScheduler().runTask(ModelEngineAPI.api, () -> {
                ModelEngineAPI.api.getModelManager().getModelRegistry().getRegisteredModel().clear();
                ModelEngineAPI.api.getModelManager().registerModels();
                sender.sendMessage(ChatColor.GREEN + "[Model Engine] " + ModelEngineAPI.api.getModelManager().getModelRegistry().getRegisteredModel().size() + " models loaded.");
                // Zipping runs only when createZip is set, and only after generation and
                // registration have finished.
                if (ModelEngineAPI.api.getConfigManager().createZip) {
                    Bukkit.getScheduler().runTaskAsynchronously(ModelEngineAPI.api, () -> {
                        sender.sendMessage(ChatColor.GREEN + "[Model Engine] Generating zipped resource pack.");
                        ModelEngineAPI.api.getModelGenerator().generateZipped();
                        sender.sendMessage(ChatColor.GREEN + "[Model Engine] Resource pack zipped.");
                    });
                }
            });
        });
    }

    private boolean setTrait(CommandSender sender, String[] args) {
        if (!sender.hasPermission("modelengine.command.trait"))
            return true;

        // Checked before any CitizensAPI call, so CitizensAPI is only touched when the Citizens
        // plugin is loaded.
        if (Bukkit.getPluginManager().getPlugin("Citizens") == null) {
            sender.sendMessage(ChatColor.RED + "[Model Engine] Citizens is not installed.");
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage("Usage: /meg trait [modelId/showName] [value]");
            return true;
        }

        // The target NPC is the sender's current Citizens selection; no argument names an NPC.
        NPC npc = CitizensAPI.getDefaultNPCSelector().getSelected(sender);
        if (npc == null) {
            sender.sendMessage(ChatColor.RED + "[Model Engine] No NPC selected.");
            return true;
        }

        ModelTrait trait = npc.getTraitNullable(ModelTrait.class);
        if (trait == null) {
            sender.sendMessage(ChatColor.RED + "[Model Engine] The selected NPC does not have the Model trait.");
            return true;
        }

        // For showName, any value other than "true" (in any letter case), such as "yes", sets the
        // flag to false. modelId is passed on without checking that such a model exists.
        switch (args[1]) {
            case "modelId" -> trait.setModelId(args[2]);
            case "showName" -> trait.setShowName("true".equalsIgnoreCase(args[2]));
            default -> sender.sendMessage("Usage: /meg trait [modelId/showName] [value]");
        }

        return true;
    }

    private boolean disguise(CommandSender sender, String[] args) {
        if (!sender.hasPermission("modelengine.command.disguise"))
            return true;

        // Returning false for console senders, a missing model name or an unknown blueprint makes
        // Bukkit show the command usage.
        if (!(sender instanceof Player) || args.length < 2)
            return false;

        if (ModelEngineAPI.api.getModelBlueprint(args[1]) == null)
            return false;

        Player player = (Player) sender;
        ModeledEntity modeledEntity = ModelEngineAPI.api.getModelManager().getModeledEntity(player.getUniqueId());
        // An existing modeled entity for the player is reused, with its models cleared and its
        // active-model collection emptied before the new model is added. Only the requested model
        // is therefore active afterwards; a player without one gets a new modeled entity.
        if (modeledEntity != null) {
            modeledEntity.clearModels();
            modeledEntity.getAllActiveModel().clear();
        } else {
            modeledEntity = ModelEngineAPI.api.getModelManager().createModeledEntity(player);
        }

        if (ModelEngineAPI.api.getModelBlueprint(args[1]) == null) {
            player.sendMessage(ChatColor.RED + "Model not found.");
            return true;
        }
        // The new active model is added before detectPlayers and setInvisible run, so both act on
        // the entity with its model already in place.
        modeledEntity.addActiveModel(ModelEngineAPI.api.getModelManager().createActiveModel(args[1]));
        modeledEntity.detectPlayers();
        modeledEntity.setInvisible(true);

        // A third argument of "true" adds the player as a viewer of their own model. View-self is
        // also set, but only when the entity is an MEModeledPlayer.
        if (args.length >= 3 && "true".equalsIgnoreCase(args[2])) {
            modeledEntity.addPlayer(player);
            if (modeledEntity instanceof MEModeledPlayer)
                ((MEModeledPlayer) modeledEntity).setViewSelf(true);
        }
        player.sendMessage(ChatColor.GREEN + "You are now disguised as " + args[1] + ".");
        return true;
    }

    private boolean undisguise(CommandSender sender, String[] args) {
        if (!sender.hasPermission("modelengine.command.undisguise"))
            return true;

        if (!(sender instanceof Player) || args.length < 1)
            return false;

        Player player = (Player) sender;
        // Undisguising a player who has no modeled entity does nothing and sends no message.
        ModeledEntity modeledEntity = ModelEngineAPI.api.getModelManager().getModeledEntity(player.getUniqueId());
        if (modeledEntity == null)
            return true;
        // Visibility is restored and models are cleared before the entity is removed from the
        // manager, while this reference is still held.
        modeledEntity.setInvisible(false);
        modeledEntity.clearModels();
        ModelEngineAPI.api.getModelManager().removeModeledEntity(player.getUniqueId());
        player.sendMessage(ChatColor.GREEN + "You are no longer disguised.");

        return true;
    }
}
