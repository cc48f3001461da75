// Stand-in for the Citizens API (net.citizensnpcs.api.trait.TraitInfo): only the members this plug-in calls.
package net.citizensnpcs.api.trait;

/**
 * A trait class and the name it is registered and stored under.
 */
public final class TraitInfo {

	private final Class<? extends Trait> traitClass;
	private String name;

	private TraitInfo(Class<? extends Trait> traitClass) {
		this.traitClass = traitClass;
		this.name = traitClass.getSimpleName().toLowerCase();
	}

	public static TraitInfo create(Class<? extends Trait> traitClass) {
		return new TraitInfo(traitClass);
	}

	public TraitInfo withName(String name) {
		this.name = name.toLowerCase();
		return this;
	}

	public String getTraitName() {
		return name;
	}

	public Class<? extends Trait> getTraitClass() {
		return traitClass;
	}
}
