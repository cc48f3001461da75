// Stand-in for the Citizens API (net.citizensnpcs.api.npc.NPC): only the members this plug-in calls.
package net.citizensnpcs.api.npc;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * A server-side character: its traits, and while spawned, the entity that stands for it.
 */
public class NPC {

	private final int id;
	private final String name;
	private final EntityType type;
	private final Map<Class<? extends Trait>, Trait> traits = new LinkedHashMap<>();
	private Entity entity;

	public NPC(int id, String name, EntityType type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public EntityType getEntityType() {
		return type;
	}

	public Entity getEntity() {
		return entity;
	}

	public boolean isSpawned() {
		return entity != null;
	}

	public Collection<Trait> getTraits() {
		return traits.values();
	}

	public <T extends Trait> T getTraitNullable(Class<T> traitClass) {
		return traitClass.cast(traits.get(traitClass));
	}

	public void addTrait(Trait trait) {
		trait.linkToNPC(this);
		traits.put(trait.getClass(), trait);
		trait.onAttach();
	}

	public void spawn(Location location) {
		if (isSpawned())
			return;
		entity = location.getWorld().spawnEntity(location, type);
		for (Trait trait : traits.values())
			trait.onSpawn();
	}

	public void despawn() {
		if (!isSpawned())
			return;
		// The traits see the entity one last time before it goes.
		for (Trait trait : traits.values())
			trait.onDespawn();
		entity.remove();
		entity = null;
	}
}
