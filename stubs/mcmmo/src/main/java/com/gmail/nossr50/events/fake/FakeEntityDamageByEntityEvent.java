// Stand-in for mcMMO (com.gmail.nossr50.events.fake.FakeEntityDamageByEntityEvent): the damage event mcMMO fires for its own checks, which the plug-in does not redirect.
package com.gmail.nossr50.events.fake;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class FakeEntityDamageByEntityEvent extends EntityDamageByEntityEvent {

	public FakeEntityDamageByEntityEvent(Entity damager, Entity damagee) {
		super(damager, damagee);
	}
}
