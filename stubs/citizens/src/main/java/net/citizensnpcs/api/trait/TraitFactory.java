// Stand-in for the Citizens API (net.citizensnpcs.api.trait.TraitFactory): only the members this plug-in calls.
package net.citizensnpcs.api.trait;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Registered traits by name; makes a fresh instance of one for an NPC.
 */
public class TraitFactory {

	private final Map<String, TraitInfo> traits = new LinkedHashMap<>();

	public void registerTrait(TraitInfo info) {
		traits.put(info.getTraitName(), info);
	}

	public Set<String> getTraitNames() {
		return traits.keySet();
	}

	/** A new instance of the trait registered under this name, or null when none is. */
	public Trait getTrait(String name) {
		TraitInfo info = traits.get(name.toLowerCase());
		if (info == null)
			return null;
		try {
			return info.getTraitClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create trait " + name, e);
		}
	}
}
