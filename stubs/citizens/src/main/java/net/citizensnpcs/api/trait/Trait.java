// Stand-in for the Citizens API (net.citizensnpcs.api.trait.Trait): only the members this plug-in calls.
package net.citizensnpcs.api.trait;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.util.DataKey;

/**
 * A named piece of behaviour attached to an NPC. The host calls the hooks: onAttach when added,
 * onSpawn/onDespawn around the NPC's entity, onRemove when taken off, run every tick, and
 * load/save with the NPC's stored data.
 */
public abstract class Trait implements Runnable {

	private final String name;
	protected NPC npc;

	protected Trait(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public NPC getNPC() {
		return npc;
	}

	public void linkToNPC(NPC npc) {
		this.npc = npc;
	}

	public void onAttach() {
	}

	public void onSpawn() {
	}

	public void onDespawn() {
	}

	public void onRemove() {
	}

	@Override
	public void run() {
	}

	public void load(DataKey key) {
	}

	public void save(DataKey key) {
	}
}
