// Stand-in for the Citizens API (net.citizensnpcs.api.CitizensAPI): only the members this plug-in calls.
package net.citizensnpcs.api;

import net.citizensnpcs.Citizens;
import net.citizensnpcs.api.npc.NPCSelector;
import net.citizensnpcs.api.trait.TraitFactory;

public final class CitizensAPI {

	private static Citizens implementation;

	private CitizensAPI() {
	}

	/** Set by the Citizens stand-in plug-in when it is enabled. */
	public static void setImplementation(Citizens citizens) {
		implementation = citizens;
	}

	public static TraitFactory getTraitFactory() {
		return implementation.getTraitFactory();
	}

	public static NPCSelector getDefaultNPCSelector() {
		return implementation.getNPCSelector();
	}
}
