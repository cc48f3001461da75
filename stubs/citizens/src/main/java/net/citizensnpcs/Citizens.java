// Stand-in for the Citizens plug-in (net.citizensnpcs.Citizens): not the host program, only enough
// of it for this plug-in's trait to run: NPCs, their traits, selection, spawning and a YAML store.
package net.citizensnpcs;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCSelector;
import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitFactory;
import net.citizensnpcs.api.util.DataKey;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Console/player command "npc":
 * create &lt;entity type&gt; [name] (selects the new NPC for its creator), select &lt;id&gt;,
 * trait &lt;name&gt; (adds a registered trait to the selected NPC), spawn [x y z] and despawn.
 * NPCs and their traits' data are kept in saves.yml: saved on despawn and on disable, loaded
 * (and spawned again) on the first tick, once every plug-in has registered its traits.
 */
public class Citizens extends JavaPlugin implements CommandExecutor {

	private final TraitFactory traitFactory = new TraitFactory();
	private final NPCSelector selector = new NPCSelector();
	private final Map<Integer, NPC> npcs = new LinkedHashMap<>();
	private final Map<Integer, Location> spawnedAt = new LinkedHashMap<>();
	private int nextId;

	public TraitFactory getTraitFactory() {
		return traitFactory;
	}

	public NPCSelector getNPCSelector() {
		return selector;
	}

	@Override
	public void onEnable() {
		CitizensAPI.setImplementation(this);
		getCommand("npc").setExecutor(this);
		Bukkit.getScheduler().runTask(this, this::load);
		Bukkit.getScheduler().runTaskTimer(this, () -> {
			for (NPC npc : npcs.values())
				for (Trait trait : npc.getTraits())
					trait.run();
		}, 1, 1);
	}

	@Override
	public void onDisable() {
		save();
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (args.length == 0)
			return false;
		NPC npc = selector.getSelected(sender);
		switch (args[0]) {
			// In this stub, create takes the entity type first and an optional name second, and an
			// unknown type throws IllegalArgumentException. Real Citizens takes the name first and
			// the type through a --type flag.
			case "create" -> {
				if (args.length < 2)
					return false;
				EntityType type = EntityType.valueOf(args[1].toUpperCase());
				npc = new NPC(nextId++, args.length > 2 ? args[2] : type.name(), type);
				npcs.put(npc.getId(), npc);
				selector.select(sender, npc);
				sender.sendMessage("Created NPC " + npc.getId() + " (" + type + ") and selected it.");
			}
			case "select" -> {
				if (args.length < 2)
					return false;
				npc = npcs.get(Integer.parseInt(args[1]));
				if (npc == null) {
					sender.sendMessage("No NPC with id " + args[1] + ".");
					return true;
				}
				selector.select(sender, npc);
				sender.sendMessage("Selected NPC " + npc.getId() + ".");
			}
			case "trait" -> {
				if (args.length < 2)
					return false;
				if (npc == null) {
					sender.sendMessage("No NPC selected.");
					return true;
				}
				Trait trait = traitFactory.getTrait(args[1]);
				if (trait == null) {
					sender.sendMessage("No trait named " + args[1] + ". Registered: " + traitFactory.getTraitNames());
					return true;
				}
				npc.addTrait(trait);
				sender.sendMessage("Added trait " + trait.getName() + " to NPC " + npc.getId() + ".");
			}
			// Here spawn acts on the selected NPC and takes optional x y z coordinates, whereas
			// real Citizens' npc spawn takes the NPC's id.
			case "spawn" -> {
				if (npc == null) {
					sender.sendMessage("No NPC selected.");
					return true;
				}
				Location location;
				if (args.length >= 4) {
					location = new Location(Bukkit.getWorlds().get(0), Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
				} else if (sender instanceof Player) {
					location = ((Player) sender).getLocation();
				} else {
					location = Bukkit.getWorlds().get(0).getSpawnLocation();
				}
				spawn(npc, location);
				sender.sendMessage("Spawned NPC " + npc.getId() + " as entity " + npc.getEntity().getEntityId() + " " + npc.getEntity().getUniqueId() + ".");
			}
			case "despawn" -> {
				if (npc == null) {
					sender.sendMessage("No NPC selected.");
					return true;
				}
				npc.despawn();
				spawnedAt.remove(npc.getId());
				save();
				sender.sendMessage("Despawned NPC " + npc.getId() + ".");
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	private void spawn(NPC npc, Location location) {
		npc.spawn(location);
		spawnedAt.put(npc.getId(), location);
	}

	private File getSaves() {
		return new File(getDataFolder(), "saves.yml");
	}

	private Yaml yaml() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return new Yaml(options);
	}

	private void save() {
		Map<String, Object> root = new LinkedHashMap<>();
		for (NPC npc : npcs.values()) {
			DataKey key = new DataKey(root, "npc." + npc.getId());
			key.setString("name", npc.getName());
			key.setString("type", npc.getEntityType().name());
			Location location = spawnedAt.get(npc.getId());
			key.setBoolean("spawned", location != null);
			if (location != null) {
				key.setString("location.world", location.getWorld().getName());
				key.setDouble("location.x", location.getX());
				key.setDouble("location.y", location.getY());
				key.setDouble("location.z", location.getZ());
			}
			for (Trait trait : npc.getTraits())
				trait.save(key.getRelative("traits." + trait.getName()));
		}
		getDataFolder().mkdirs();
		try (Writer writer = new FileWriter(getSaves())) {
			yaml().dump(root, writer);
		} catch (IOException e) {
			getLogger().severe("Cannot save NPCs: " + e);
		}
	}

	private void load() {
		if (!getSaves().exists())
			return;
		Map<String, Object> root;
		try (Reader reader = new FileReader(getSaves())) {
			root = stringKeys(yaml().load(reader));
		} catch (IOException e) {
			getLogger().severe("Cannot load NPCs: " + e);
			return;
		}
		if (root == null)
			return;
		DataKey all = new DataKey(root, "npc");
		for (String id : all.getSubKeys()) {
			DataKey key = all.getRelative(id);
			NPC npc = new NPC(Integer.parseInt(id), key.getString("name"), EntityType.valueOf(key.getString("type")));
			npcs.put(npc.getId(), npc);
			nextId = Math.max(nextId, npc.getId() + 1);
			DataKey traits = key.getRelative("traits");
			for (String name : traits.getSubKeys()) {
				Trait trait = traitFactory.getTrait(name);
				if (trait == null) {
					getLogger().warning("NPC " + id + ": no trait named " + name + " is registered.");
					continue;
				}
				trait.load(traits.getRelative(name));
				npc.addTrait(trait);
			}
			if (key.getBoolean("spawned")) {
				World world = Bukkit.getWorld(key.getString("location.world"));
				spawn(npc, new Location(world, key.getDouble("location.x"), key.getDouble("location.y"), key.getDouble("location.z")));
			}
		}
	}

	/** YAML reads keys such as 0 as numbers; the store's paths are strings. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> stringKeys(Object node) {
		if (!(node instanceof Map))
			return null;
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) node).entrySet()) {
			Object value = entry.getValue();
			map.put(String.valueOf(entry.getKey()), value instanceof Map ? stringKeys(value) : value);
		}
		return map;
	}
}
