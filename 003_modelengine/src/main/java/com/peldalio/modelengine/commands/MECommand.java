/*
 * A node of the /meg command tree. The root, made from the API, is the executor and tab completer
 * of "meg"; every other node hangs under a parent and is reached by its name as the next argument.
 * Each node on the way checks its permission node and whether a console may use it.
 */
package com.peldalio.modelengine.commands;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.citizens.ModelTrait;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public abstract class MECommand implements CommandExecutor, TabCompleter {

    protected final ModelEngineAPI api;
    protected final MECommand parent;
    private final Map<String, MECommand> subCommands = new LinkedHashMap<>();

    public MECommand(ModelEngineAPI api) {
        this.api = api;
        this.parent = null;
    }

    public MECommand(MECommand parent) {
        this.api = parent.api;
        this.parent = parent;
    }

    public void addSubCommands(MECommand... commands) {
        for (MECommand command : commands)
            subCommands.put(command.getName(), command);
    }

    /**
     * Runs this node with the arguments after its name. Returning false on a node with
     * subcommands lists the subcommands the sender may use.
     */
    public abstract boolean onCommand(CommandSender sender, String[] args);

    public abstract List<String> onTabComplete(CommandSender sender, String[] args);

    public abstract String getPermissionNode();

    public abstract boolean isConsoleFriendly();

    public abstract String getName();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return execute(sender, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return complete(sender, args);
    }

    /**
     * The sender's selected Citizens NPC's model trait, or null (with a message) when no NPC is
     * selected or it has no model trait.
     */
    protected ModelTrait getTrait(CommandSender sender) {
        NPC npc = CitizensAPI.getDefaultNPCSelector().getSelected(sender);
        if (npc == null) {
            sender.sendMessage(ChatColor.RED + "[Model Engine] No NPC selected.");
            return null;
        }
        ModelTrait trait = npc.getTraitNullable(ModelTrait.class);
        if (trait == null)
            sender.sendMessage(ChatColor.RED + "[Model Engine] The selected NPC does not have the Model trait.");
        return trait;
    }

    private boolean canUse(CommandSender sender) {
        return (isConsoleFriendly() || sender instanceof Player)
                && (getPermissionNode() == null || sender.hasPermission(getPermissionNode()));
    }

    private String getPath() {
        return parent == null ? "" : parent.getPath() + " " + getName();
    }

    private boolean execute(CommandSender sender, String label, String[] args) {
        if (!isConsoleFriendly() && !(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "[Model Engine] This command can only be used by players.");
            return true;
        }
        if (getPermissionNode() != null && !sender.hasPermission(getPermissionNode())) {
            sender.sendMessage(ChatColor.RED + "[Model Engine] You do not have permission to use this command.");
            return true;
        }

        if (args.length > 0) {
            MECommand sub = subCommands.get(args[0]);
            if (sub != null)
                return sub.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        }

        boolean done;
        try {
            done = onCommand(sender, args);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "[Model Engine] Invalid number. " + e.getMessage());
            return true;
        }
        if (done || subCommands.isEmpty())
            return done;

        for (MECommand sub : subCommands.values())
            if (sub.canUse(sender))
                sender.sendMessage(ChatColor.AQUA + "/" + label + getPath() + " " + sub.getName());
        return true;
    }

    private List<String> complete(CommandSender sender, String[] args) {
        if (!canUse(sender))
            return new ArrayList<>();

        if (args.length > 1) {
            MECommand sub = subCommands.get(args[0]);
            if (sub != null)
                return sub.complete(sender, Arrays.copyOfRange(args, 1, args.length));
        }

        if (args.length == 1 && !subCommands.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (MECommand sub : subCommands.values())
                if (sub.getName().startsWith(args[0]) && sub.canUse(sender))
                    names.add(sub.getName());
            return names;
        }

        return onTabComplete(sender, args);
    }
}
