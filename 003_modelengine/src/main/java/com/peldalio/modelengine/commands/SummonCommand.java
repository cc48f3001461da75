/*
 * Spawns an entity at the sending player carrying a registered model. The entity itself is made
 * invisible, so only the model shows. Tab completion suggests model ids.
 */
package com.peldalio.modelengine.commands;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class SummonCommand extends MECommand {
    public SummonCommand(MECommand parent) {
        super(parent);
    }

    @Override
    public boolean onCommand(CommandSender sender, String[] args) {
        // The cast holds because isConsoleFriendly returns false, so MECommand turns away any
        // sender that is not a player before this method runs.
        Player p = (Player) sender;
        if (args.length == 0) {
            p.sendMessage(ChatColor.RED + "/meg summon <model id>");
            return true;
        }
        // The id is checked against the registered blueprints before anything spawns, so an
        // unknown id leaves no stray entity behind.
        if (ModelEngineAPI.getModelBlueprint(args[0]) == null) {
            p.sendMessage(ChatColor.RED + "Model not found.");
            return true;
        }

        // The pig is only a carrier at the player's feet; the model is attached to it, and
        // setInvisible below hides the pig itself.
        Entity entity = p.getWorld().spawnEntity(p.getLocation(), EntityType.PIG);
        ModeledEntity me = ModelEngineAPI.createModeledEntity(entity);
        me.addActiveModel(ModelEngineAPI.createActiveModel(args[0]));
        me.detectPlayers();
        me.setInvisible(true);
        p.sendMessage(ChatColor.GREEN + "Summoned " + args[0] + ".");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> ret = new ArrayList<>();
        // Only the first argument is completed, from the ids now in the model registry, so the
        // suggestions follow the last model reload.
        if (args.length == 1)
            for (String s : ModelEngineAPI.api.getModelManager().getModelRegistry().getRegisteredModel().keySet())
                if (s.startsWith(args[0])) ret.add(s);
        return ret;
    }

    @Override
    public String getPermissionNode() {
        return "modelengine.command.summon";
    }

    @Override
    public boolean isConsoleFriendly() {
        return false;
    }

    @Override
    public String getName() {
        return "summon";
    }
}
