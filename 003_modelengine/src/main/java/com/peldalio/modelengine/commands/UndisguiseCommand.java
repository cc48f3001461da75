/*
 * Removes the sending player's disguise: the player is made visible again, their models are
 * cleared and the modeled entity is unregistered. A player without one gets no message.
 */
package com.peldalio.modelengine.commands;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UndisguiseCommand extends MECommand {
    public UndisguiseCommand(MECommand parent) {
        super(parent);
    }

    @Override
    public boolean onCommand(CommandSender sender, String[] args) {
        Player p = (Player) sender;
        ModeledEntity me = ModelEngineAPI.getModeledEntity(p.getUniqueId());
        if (me == null)
            return true;

        me.setInvisible(false);
        me.clearModels();
        ModelEngineAPI.api.getModelManager().removeModeledEntity(p.getUniqueId());
        p.sendMessage(ChatColor.GREEN + "You are no longer disguised.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        return new ArrayList<>();
    }

    @Override
    public String getPermissionNode() {
        return "modelengine.command.undisguise";
    }

    @Override
    public boolean isConsoleFriendly() {
        return false;
    }

    @Override
    public String getName() {
        return "undisguise";
    }
}
