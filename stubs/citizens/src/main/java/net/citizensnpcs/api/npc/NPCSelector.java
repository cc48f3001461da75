// Stand-in for the Citizens API (net.citizensnpcs.api.npc.NPCSelector): only the members this plug-in calls.
package net.citizensnpcs.api.npc;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * The NPC each command sender has selected, by sender name.
 */
public class NPCSelector {

	private final Map<String, NPC> selected = new HashMap<>();

	public NPC getSelected(CommandSender sender) {
		return selected.get(sender.getName());
	}

	public void select(CommandSender sender, NPC npc) {
		selected.put(sender.getName(), npc);
	}
}
