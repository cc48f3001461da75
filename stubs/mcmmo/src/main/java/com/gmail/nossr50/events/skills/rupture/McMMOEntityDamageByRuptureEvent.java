// Stand-in for mcMMO (com.gmail.nossr50.events.skills.rupture.McMMOEntityDamageByRuptureEvent): the damage mcMMO's rupture skill deals, which the plug-in does not redirect.
package com.gmail.nossr50.events.skills.rupture;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class McMMOEntityDamageByRuptureEvent extends EntityDamageByEntityEvent {

	public McMMOEntityDamageByRuptureEvent(Entity damager, Entity damagee) {
		super(damager, damagee);
	}
}
