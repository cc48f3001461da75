// Stand-in for the mcMMO plug-in (com.gmail.nossr50.mcMMO): not the host program, only the way its skills deal
// damage, through the events the plug-in's listener/InteractListener checks.
package com.gmail.nossr50;

import com.gmail.nossr50.events.fake.FakeEntityDamageByEntityEvent;
import com.gmail.nossr50.events.skills.rupture.McMMOEntityDamageByRuptureEvent;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.StandInServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Console/player command "mcmmo" (target and attacker: a player's name or an entity's uuid):
 * damage &lt;target&gt; &lt;amount&gt; &lt;attacker&gt; deals a skill's damage: FakeEntityDamageByEntityEvent asks
 * whether the attacker may hurt the target and, unless it is cancelled, the target takes the damage with no
 * attacker; rupture &lt;target&gt; &lt;amount&gt; &lt;attacker&gt; deals one rupture tick: McMMOEntityDamageByRuptureEvent,
 * then, unless it is cancelled or would kill, the target's health is set lower.
 */
public class mcMMO extends JavaPlugin implements CommandExecutor {

	@Override
	public void onEnable() {
		getCommand("mcmmo").setExecutor(this);
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (args.length < 4 || !(args[0].equalsIgnoreCase("damage") || args[0].equalsIgnoreCase("rupture")))
			return false;
		Entity target = findEntity(args[1]), attacker = findEntity(args[3]);
		if (!(target instanceof LivingEntity) || attacker == null) {
			sender.sendMessage("No living entity " + args[1] + " or no attacker " + args[3]);
			return true;
		}
		double amount = Double.parseDouble(args[2]);
		boolean rupture = args[0].equalsIgnoreCase("rupture");
		EntityDamageByEntityEvent event = rupture ? new McMMOEntityDamageByRuptureEvent(attacker, target) : new FakeEntityDamageByEntityEvent(attacker, target);
		Bukkit.getPluginManager().callEvent(event);
		if (event.isCancelled()) {
			sender.sendMessage(args[0] + " on " + target.getType() + " id=" + target.getEntityId() + " cancelled");
		} else if (!rupture) {
			((StandInServer) Bukkit.getServer()).damage(target, amount, null);
		} else {
			// a rupture tick never kills
			LivingEntity living = (LivingEntity) target;
			if (living.getHealth() - amount > 0)
				living.setHealth(living.getHealth() - amount);
			sender.sendMessage("rupture on " + target.getType() + " id=" + target.getEntityId() + ": health " + living.getHealth());
		}
		return true;
	}

	private static Entity findEntity(String nameOrId) {
		for (Player player : Bukkit.getOnlinePlayers())
			if (player.getName().equalsIgnoreCase(nameOrId))
				return player;
		try {
			return Bukkit.getEntity(UUID.fromString(nameOrId));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
