/*
 * Reloads the config, the models, or both when no argument is given. Model generation runs on an
 * asynchronous task and registration on a main-thread task after it, so their messages arrive
 * after the command returns.
 */
package com.peldalio.modelengine.commands;

import com.peldalio.modelengine.api.ModelEngineAPI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class ReloadCommand extends MECommand {
    public ReloadCommand(MECommand parent) {
        super(parent);
    }

    @Override
    public boolean onCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            reloadConfig(sender);
            reloadModels(sender);
            return true;
        }

        switch (args[0]) {
            case "config" -> reloadConfig(sender);
            case "models" -> reloadModels(sender);
            default -> sender.sendMessage("Usage: /meg reload <config/models>");
        }
        return true;
    }

    private void reloadConfig(CommandSender sender) {
        // A change of the threading setting needs a restart, so the sender is told about it.
        boolean async = ModelEngineAPI.api.getConfigManager().useAsync;
        ModelEngineAPI.api.getConfigManager().readConfig(true, false);
        if (async != ModelEngineAPI.api.getConfigManager().useAsync)
            sender.sendMessage(ChatColor.RED + "[Model Engine] Thread change detected. Please restart the server to apply those changes.");
        sender.sendMessage(ChatColor.GREEN + "[Model Engine] Config reloaded.");
    }

    private void reloadModels(CommandSender sender) {
        Bukkit.getScheduler().runTaskAsynchronously(ModelEngineAPI.api, () -> {
            ModelEngineAPI.api.getModelManager().generateModels();
            // registerModels clears the registry first, so models whose files are gone are dropped;
            // it runs on the main thread, where the registry is read.
            Bukkit.getScheduler().runTask(ModelEngineAPI.api, () -> {
                ModelEngineAPI.api.getModelManager().registerModels();
                sender.sendMessage(ChatColor.GREEN + "[Model Engine] " + ModelEngineAPI.api.getModelManager().getModelRegistry().getRegisteredModel().size() + " models loaded.");
            });
            if (ModelEngineAPI.api.getConfigManager().createZip) {
                sender.sendMessage(ChatColor.GREEN + "[Model Engine] Generating zipped resource pack.");
                ModelEngineAPI.api.getModelGenerator().generateZipped();
                sender.sendMessage(ChatColor.GREEN + "[Model Engine] Resource pack zipped.");
            }
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> ret = new ArrayList<>();
        if (args.length == 1) {
            if ("config".startsWith(args[0])) ret.add("config");
            if ("models".startsWith(args[0])) ret.add("models");
        }
        return ret;
    }

    @Override
    public String getPermissionNode() {
        return "modelengine.command.reload";
    }

    @Override
    public boolean isConsoleFriendly() {
        return true;
    }

    @Override
    public String getName() {
        return "reload";
    }
}
