/*
 * Disguises the sending player as a registered model and replaces any models already on them. Tab
 * completion suggests model ids for the first argument and true or false for the optional
 * self-view flag.
 */
package com.peldalio.modelengine.commands;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.model.MEModeledPlayer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DisguiseCommand extends MECommand {
    public DisguiseCommand(MECommand command) {
        super(command);
    }

    @Override
    public boolean onCommand(CommandSender sender, String[] args) {
        // The cast is unconditional; this command declares itself not console-friendly.
        Player p = (Player) sender;
        if (args.length > 0) {
            boolean viewSelf = true;
            // Self-view defaults to true. Boolean.parseBoolean returns true only for a
            // case-insensitive "true", so "yes" or "1" turn self-view off.
            if (args.length >= 2) viewSelf = Boolean.parseBoolean(args[1]);

            // An unknown id ends here with an error message, but the method still returns true.
            if (ModelEngineAPI.getModelBlueprint(args[0]) == null) {
                p.sendMessage(ChatColor.RED + "Model not found.");
                return true;
            }

            // An existing modeled entity is reused with its models and active-model list cleared,
            // so a second disguise replaces the first rather than stacking. Without one, a fresh
            // entity is created for the player.
            ModeledEntity me = ModelEngineAPI.getModeledEntity(p.getUniqueId());
            if(me != null) {
                me.clearModels();
                me.getAllActiveModel().clear();
            } else me = ModelEngineAPI.createModeledEntity(p);

            me.addActiveModel(ModelEngineAPI.createActiveModel(args[0]));
            // After attaching the model, nearby viewers are detected and the player entity is made
            // invisible.
            me.detectPlayers();
            me.setInvisible(true);

            // With self-view on, the player is added as a viewer of their own model. The extra
            // setViewSelf flag is set only when the entity is an MEModeledPlayer.
            if (viewSelf) {
                me.addPlayerAsync(p);
                if(me instanceof MEModeledPlayer) ((MEModeledPlayer)me).setViewSelf(true);
            }
            p.sendMessage(ChatColor.GREEN + "You are now disguised as " + args[0] + ".");
        }
        else
            p.sendMessage(ChatColor.RED + "/meg disguise <model id> [see self]");

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> ret = new ArrayList<>();

        // The argument count selects the suggestions. One argument filters registered ids with a
        // case-sensitive prefix match, so "Wo" misses "wolf". Two arguments offer the booleans,
        // and any other count returns an empty list.
        switch (args.length) {
            case 1: {
                for(String s : ModelEngineAPI.api.getModelManager().getModelRegistry().getRegisteredModel().keySet())
                    if (s.startsWith(args[0])) ret.add(s);
                break;
            }
            case 2: {
                ret.add("true");
                ret.add("false");
                break;
            }
        }

        return ret;
    }

    @Override
    public String getPermissionNode() {
        return "modelengine.command.disguise";
    }

    @Override
    public boolean isConsoleFriendly() {
        return false;
    }

    @Override
    public String getName() {
        return "disguise";
    }
}
