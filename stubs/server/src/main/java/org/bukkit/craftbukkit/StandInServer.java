// Stand-in for the Minecraft server (CraftBukkit's org.bukkit.craftbukkit.CraftServer): an in-memory server that
// loads and runs plug-ins, holds worlds with their entities and players (each on a netty channel whose outbound
// packets are printed), and advances only when told to tick. A version's CraftServer extends it.
package org.bukkit.craftbukkit;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.craftbukkit.entity.StandInEntity;
import org.bukkit.craftbukkit.persistence.StandInDataContainer;
import org.bukkit.craftbukkit.plugin.StandInPluginManager;
import org.bukkit.craftbukkit.scheduler.StandInScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server {
	private final String bukkitVersion;
	private final StandInPluginManager pluginManager = new StandInPluginManager();
	private final StandInScheduler scheduler = new StandInScheduler();
	private final ConsoleCommandSender console = new StandInConsole();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<String, BiConsumer<CommandSender, String[]>> consoleLines = new LinkedHashMap<>();
	private final Map<String, List<SavedEntity>> unloadedChunks = new HashMap<>();
	private final Map<String, World> worlds = new LinkedHashMap<>();

	public StandInServer(String bukkitVersion) {
		this.bukkitVersion = bukkitVersion;
		Bukkit.setServer(this);
	}

	// factory hooks, overridden by a version's CraftServer

	protected World newWorld(String name) {
		return new StandInWorld(name);
	}

	protected Entity newEntity(EntityType type, World world, Location location) {
		return new GenericEntity(StandInEntity.nextEntityId(), StandInEntity.nextUniqueId(), type, world, location);
	}

	protected Player newPlayer(String name, UUID uuid, Channel channel, World world, Location location) {
		return new GenericPlayer(StandInEntity.nextEntityId(), name, uuid, channel, world, location);
	}

	/** The inbound steer-vehicle packet a riding player's client sends: sideways and forward input, jump and sneak keys. */
	protected Object newSteerPacket(float sideways, float forward, boolean jump, boolean sneak) {
		throw new UnsupportedOperationException("a server of no version has no steer-vehicle packet");
	}

	/** A packet a player sent, once it has passed the channel's pipeline: printed; a version may handle it. */
	protected void handlePacket(Player player, Object packet) {
		System.out.println("[packet in] " + player.getName() + " " + packet);
	}

	private static final class GenericEntity extends StandInEntity implements LivingEntity {
		GenericEntity(int id, UUID uuid, EntityType type, World world, Location location) {
			super(id, uuid, type, world, location);
		}
	}

	private static final class GenericPlayer extends StandInEntity implements Player {
		GenericPlayer(int id, String name, UUID uuid, Channel channel, World world, Location location) {
			super(id, name, uuid, channel, world, location);
		}
	}

	// Server

	@Override
	public String getBukkitVersion() { return bukkitVersion; }

	@Override
	public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

	@Override
	public StandInPluginManager getPluginManager() { return pluginManager; }

	@Override
	public StandInScheduler getScheduler() { return scheduler; }

	@Override
	public ConsoleCommandSender getConsoleSender() { return console; }

	@Override
	public int getViewDistance() { return 10; }

	@Override
	public BlockData createBlockData(Material material) { return () -> material; }

	// world, entities and players

	/** The main world, "world", made on first use; others are made when a player is first moved there. */
	public World getWorld() {
		return worlds.computeIfAbsent("world", this::newWorld);
	}

	@Override
	public List<World> getWorlds() {
		getWorld();
		return new ArrayList<>(worlds.values());
	}

	@Override
	public World getWorld(String name) {
		getWorld();
		return worlds.get(name);
	}

	@Override
	public Entity getEntity(UUID uuid) {
		for (World in : getWorlds())
			for (Entity entity : in.getEntities())
				if (entity.getUniqueId().equals(uuid)) return entity;
		return null;
	}

	/** A new entity in the location's world (the server's world when it names none). */
	public Entity spawn(EntityType type, Location location) {
		World in = location.getWorld() != null ? location.getWorld() : getWorld();
		Entity entity = newEntity(type, in, location);
		((StandInWorld) in).addEntity(entity);
		return entity;
	}

	public Player getPlayer(String name) { return players.get(name); }

	/** A player joins at the world's origin on a channel whose pipeline ends in "packet_handler"; outbound packets are printed. */
	public Player join(String name) {
		if (players.containsKey(name)) throw new IllegalArgumentException(name + " is already online");
		EmbeddedChannel channel = new EmbeddedChannel();
		channel.pipeline().addFirst("packet_printer", new ChannelOutboundHandlerAdapter() {
			@Override
			public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
				System.out.println("[packet] " + name + " " + msg);
				ReferenceCountUtil.release(msg);
				promise.setSuccess();
			}
		});
		channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter() {
			@Override
			public void channelRead(ChannelHandlerContext ctx, Object msg) {
				handlePacket(players.get(name), msg);
			}
		});
		UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		Player player = newPlayer(name, uuid, channel, getWorld(), getWorld().getSpawnLocation());
		players.put(name, player);
		((StandInWorld) getWorld()).addEntity(player);
		pluginManager.callEvent(new PlayerJoinEvent(player));
		System.out.println("[pipeline] " + name + " " + channel.pipeline().toMap().keySet());
		return player;
	}

	public void quit(String name) {
		Player player = players.get(name);
		if (player == null) throw new IllegalArgumentException(name + " is not online");
		pluginManager.callEvent(new PlayerQuitEvent(player));
		players.remove(name);
		((StandInWorld) getWorld()).removeEntity(player);
		EmbeddedChannel channel = (EmbeddedChannel) ((StandInEntity) player).getChannel();
		channel.runPendingTasks();
		System.out.println("[pipeline] " + name + " " + channel.pipeline().toMap().keySet());
		channel.close();
	}

	/** A packet the player sends: it enters the player's pipeline from the network side. */
	public void receive(Player player, Object packet) {
		((StandInEntity) player).getChannel().pipeline().fireChannelRead(packet);
	}

	// what players and the world do

	/** Damage as the server deals it: EntityDamageEvent (EntityDamageByEntityEvent when there is an attacker); unless it is
	 * cancelled the health drops, and at 0 the entity dies and is removed. */
	public void damage(Entity entity, double amount, Entity attacker) {
		EntityDamageEvent event = attacker != null ? new EntityDamageByEntityEvent(attacker, entity) : new EntityDamageEvent(entity);
		pluginManager.callEvent(event);
		String by = attacker != null ? " by " + describe(attacker) : "";
		if (event.isCancelled()) {
			System.out.println("[damage] " + describe(entity) + by + " cancelled");
			return;
		}
		StandInEntity target = (StandInEntity) entity;
		target.setHealth(target.getHealth() - amount);
		System.out.println("[damage] " + describe(entity) + " -" + amount + by + ": health " + target.getHealth());
		if (target.getHealth() > 0) return;
		System.out.println("[death] " + describe(entity));
		entity.remove();
	}

	/** Healing: EntityRegainHealthEvent; unless it is cancelled the health rises. */
	public void heal(Entity entity, double amount) {
		EntityRegainHealthEvent event = new EntityRegainHealthEvent(entity);
		pluginManager.callEvent(event);
		StandInEntity target = (StandInEntity) entity;
		if (!event.isCancelled()) target.setHealth(target.getHealth() + amount);
		System.out.println("[heal] " + describe(entity) + (event.isCancelled() ? " cancelled" : " +" + amount + ": health " + target.getHealth()));
	}

	/** A click: a right click is PlayerInteractEvent RIGHT_CLICK_AIR. A left click is a swing of the arm (PlayerAnimationEvent),
	 * after PlayerInteractEvent LEFT_CLICK_AIR when no block is aimed at within reach (4.5, 5 in creative mode), or
	 * LEFT_CLICK_BLOCK when one is, but none in adventure or spectator mode, whose client sends no dig for it. */
	public void click(Player player, boolean left, EquipmentSlot hand) {
		Action action = left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR;
		Location eye = player.getEyeLocation();
		GameMode mode = player.getGameMode();
		if (left && player.getWorld().rayTraceBlocks(eye, eye.getDirection(), mode == GameMode.CREATIVE ? 5 : 4.5, FluidCollisionMode.NEVER, false) != null)
			action = mode == GameMode.ADVENTURE || mode == GameMode.SPECTATOR ? null : Action.LEFT_CLICK_BLOCK;
		if (action == null) System.out.println("[click] " + player.getName() + " left " + hand + " at a block in " + mode + " mode: no dig");
		else {
			PlayerInteractEvent event = new PlayerInteractEvent(player, action, hand);
			pluginManager.callEvent(event);
			System.out.println("[click] " + player.getName() + " " + action + " " + hand + (event.isCancelled() ? " cancelled" : ""));
		}
		if (left) pluginManager.callEvent(new PlayerAnimationEvent(player));
	}

	/** A right click on an entity: PlayerInteractEntityEvent, then, unless it is cancelled, the entity's own handling of it. */
	public void interact(Player player, Entity entity, EquipmentSlot hand) {
		System.out.println("[interact] " + player.getName() + " " + describe(entity) + " " + hand);
		PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, entity, hand);
		pluginManager.callEvent(event);
		if (!event.isCancelled()) interactEntity(player, entity, hand);
	}

	/** The entity's own handling of a player's right click: a version's CraftServer hands it to the server entity. */
	protected void interactEntity(Player player, Entity entity, EquipmentSlot hand) {
	}

	/** The player drops the item in his main hand: PlayerDropItemEvent. */
	public void drop(Player player) {
		System.out.println("[drop] " + player.getName() + " " + player.getEquipment().getItemInMainHand().getType());
		pluginManager.callEvent(new PlayerDropItemEvent(player));
	}

	/** Moves a player to the spawn of another world (made on first use), then PlayerChangedWorldEvent, as a teleport there does. */
	public void changeWorld(Player player, String name) {
		World to = worlds.computeIfAbsent(name, this::newWorld);
		if (to == player.getWorld()) throw new IllegalArgumentException(player.getName() + " is in " + name + " already");
		moveToWorld(player, to.getSpawnLocation());
		pluginManager.callEvent(new PlayerChangedWorldEvent(player));
	}

	/** The player leaves his world for the location's; a version's CraftServer moves the server player with him. */
	protected void moveToWorld(Player player, Location to) {
		((StandInWorld) player.getWorld()).removeEntity(player);
		((StandInEntity) player).setWorld(to.getWorld());
		((StandInEntity) player).teleport(to);
		((StandInWorld) to.getWorld()).addEntity(player);
	}

	private record SavedEntity(EntityType type, UUID uuid, Location location, double health, StandInDataContainer data) {
	}

	/** Unloads a chunk: its entities (players aside) are saved with their uuid, place, health and persistent data, and leave the world. */
	public int unloadChunk(int x, int z) {
		List<SavedEntity> saved = unloadedChunks.computeIfAbsent(x + "," + z, key -> new ArrayList<>());
		int count = 0;
		for (Entity entity : getWorld().getEntities()) {
			Location at = entity.getLocation();
			if (entity instanceof Player || ((int) Math.floor(at.getX()) >> 4) != x || ((int) Math.floor(at.getZ()) >> 4) != z) continue;
			StandInDataContainer data = new StandInDataContainer();
			data.putAll((StandInDataContainer) entity.getPersistentDataContainer());
			saved.add(new SavedEntity(entity.getType(), entity.getUniqueId(), at, ((StandInEntity) entity).getHealth(), data));
			((StandInWorld) getWorld()).removeEntity(entity);
			count++;
		}
		return count;
	}

	/** Loads a chunk: its saved entities come back as new entities with the same uuid, place, health and persistent data,
	 * then ChunkLoadEvent and EntitiesLoadEvent (the event of 1.17 on) tell of them. */
	public List<Entity> loadChunk(int x, int z) {
		List<Entity> loaded = new ArrayList<>();
		for (SavedEntity saved : unloadedChunks.getOrDefault(x + "," + z, List.of())) {
			StandInEntity.loadUniqueId(saved.uuid());
			Entity entity = spawn(saved.type(), saved.location());
			StandInEntity.loadUniqueId(null);
			((StandInEntity) entity).setHealth(saved.health());
			((StandInDataContainer) entity.getPersistentDataContainer()).putAll(saved.data());
			loaded.add(entity);
		}
		unloadedChunks.remove(x + "," + z);
		Chunk chunk = () -> loaded.toArray(new Entity[0]);
		pluginManager.callEvent(new ChunkLoadEvent(chunk));
		pluginManager.callEvent(new EntitiesLoadEvent(loaded));
		return loaded;
	}

	/** A player by name, or an entity by id or uuid. */
	private Entity findEntity(String word) {
		if (players.containsKey(word)) return players.get(word);
		for (Entity entity : getWorld().getEntities())
			if (word.equals(String.valueOf(entity.getEntityId())) || word.equalsIgnoreCase(entity.getUniqueId().toString())) return entity;
		throw new IllegalArgumentException("no player or entity " + word);
	}

	private static String describe(Entity entity) {
		return entity instanceof Player ? entity.getName() : entity.getType() + " id=" + entity.getEntityId();
	}

	private static EquipmentSlot hand(String[] words, int at) {
		return words.length > at ? EquipmentSlot.valueOf(words[at].toUpperCase(Locale.ROOT)) : EquipmentSlot.HAND;
	}

	// ticks

	public void tick(int n) {
		for (int i = 0; i < n; i++) {
			scheduler.tick();
			tickWorld();
		}
	}

	/** The world's own work on each tick, after the scheduled tasks: a version's CraftServer moves its entities here. */
	protected void tickWorld() {
	}

	// commands

	private PluginCommand findCommand(String label) {
		for (Plugin plugin : pluginManager.getPlugins()) {
			if (!plugin.isEnabled()) continue;
			for (PluginCommand command : ((JavaPlugin) plugin).getCommands())
				if (command.getName().equalsIgnoreCase(label) || command.getAliases().stream().anyMatch(label::equalsIgnoreCase)) return command;
		}
		return null;
	}

	/** Runs a plug-in command line (without '/'); false when no plug-in has the command. */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] parts = commandLine.trim().split(" +");
		PluginCommand command = findCommand(parts[0]);
		if (command == null) return false;
		if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
			sender.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command.");
			return true;
		}
		CommandExecutor executor = command.getExecutor();
		if (executor == null) return true;
		try {
			executor.onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
		} catch (Throwable t) {
			System.out.println("[SEVERE] Unhandled exception executing command '" + commandLine + "' in plugin " + command.getPlugin().getName());
			t.printStackTrace(System.out);
		}
		return true;
	}

	/** The completions for the last word of a command line (a trailing space starts an empty word). */
	public List<String> tabComplete(CommandSender sender, String commandLine) {
		String[] parts = commandLine.split(" ", -1);
		PluginCommand command = findCommand(parts[0]);
		if (command == null) return null;
		TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter()
				: command.getExecutor() instanceof TabCompleter ? (TabCompleter) command.getExecutor() : null;
		return completer == null ? null : completer.onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
	}

	// plug-ins

	/** Loads a plug-in whose classes the loader already has; its resources are read beside pluginYml. */
	public JavaPlugin loadPlugin(File dataFolder, URL pluginYml, ClassLoader loader) {
		PluginDescriptionFile description;
		try (InputStream in = pluginYml.openStream()) {
			description = new PluginDescriptionFile(in);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read " + pluginYml, e);
		}
		JavaPlugin plugin;
		try {
			plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot load main class " + description.getMain() + " of " + description.getName(), e);
		}
		plugin.init(description, dataFolder, pluginYml);
		pluginManager.addPlugin(plugin);
		System.out.println("[INFO] [" + description.getName() + "] Loading " + description.getName() + " v" + description.getVersion());
		return plugin;
	}

	/** The plug-ins in the order they were enabled. */
	private final List<JavaPlugin> enabled = new ArrayList<>();

	/** Enables every loaded plug-in, each after the loaded plug-ins it soft-depends on and those that name it in their loadbefore. */
	public void enablePlugins() {
		List<Plugin> pending = new ArrayList<>(pluginManager.getPlugins());
		for (Plugin plugin : new ArrayList<>(pending)) enable((JavaPlugin) plugin, pending);
	}

	private void enable(JavaPlugin plugin, List<Plugin> pending) {
		if (!pending.remove(plugin)) return;
		for (String depend : plugin.getDescription().getSoftDepend()) {
			Plugin dependency = pluginManager.getPlugin(depend);
			if (dependency != null) enable((JavaPlugin) dependency, pending);
		}
		for (Plugin other : new ArrayList<>(pending))
			if (((JavaPlugin) other).getDescription().getLoadBefore().contains(plugin.getName())) enable((JavaPlugin) other, pending);
		System.out.println("[INFO] [" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
		try {
			plugin.setEnabled(true);
			enabled.add(plugin);
		} catch (Throwable t) {
			System.out.println("[SEVERE] Error occurred while enabling " + plugin.getName() + " (Is it up to date?)");
			t.printStackTrace(System.out);
			disable(plugin);
		}
	}

	private void disable(JavaPlugin plugin) {
		try {
			plugin.setEnabled(false);
		} catch (Throwable t) {
			System.out.println("[SEVERE] Error occurred while disabling " + plugin.getName());
			t.printStackTrace(System.out);
		}
		scheduler.cancelTasks(plugin);
		pluginManager.unregisterEvents(plugin);
	}

	/** Disables the plug-ins, last enabled first, then closes the players' channels. */
	public void shutdown() {
		for (int i = enabled.size() - 1; i >= 0; i--) {
			if (!enabled.get(i).isEnabled()) continue;
			System.out.println("[INFO] [" + enabled.get(i).getName() + "] Disabling " + enabled.get(i).getName());
			disable(enabled.get(i));
		}
		for (Player player : players.values()) ((StandInEntity) player).getChannel().close();
		players.clear();
	}

	// console

	/** Lets a host plug-in stand-in answer a console word of its own: the handler gets the console and the words after it. */
	public void addConsoleLine(String word, BiConsumer<CommandSender, String[]> handler) {
		consoleLines.put(word.toLowerCase(Locale.ROOT), handler);
	}

	/** Runs one console line; false once it is "stop". */
	public boolean console(String line) {
		String[] words = line.trim().split(" +");
		String[] rest = Arrays.copyOfRange(words, 1, words.length);
		try {
			switch (words[0].toLowerCase(Locale.ROOT)) {
				case "":
					return true;
				case "stop":
					shutdown();
					return false;
				case "join":
					join(rest[0]);
					System.out.println(rest[0] + " joined the game");
					return true;
				case "quit":
					quit(rest[0]);
					System.out.println(rest[0] + " left the game");
					return true;
				case "op": {
					StandInEntity player = (StandInEntity) players.get(rest[0]);
					if (player == null) throw new IllegalArgumentException(rest[0] + " is not online");
					player.setOp(!player.isOp());
					System.out.println((player.isOp() ? "Made " : "Made no longer ") + rest[0] + " a server operator");
					return true;
				}
				case "sudo": {
					Player player = players.get(rest[0]);
					if (player == null) throw new IllegalArgumentException(rest[0] + " is not online");
					String command = String.join(" ", Arrays.copyOfRange(rest, 1, rest.length)).replaceFirst("^/", "");
					if (!dispatchCommand(player, command)) player.sendMessage("Unknown command. Type \"/help\" for help.");
					return true;
				}
				case "spawn": {
					EntityType type = EntityType.valueOf(rest[0].toUpperCase(Locale.ROOT));
					Location location = rest.length >= 4 ? new Location(getWorld(), Double.parseDouble(rest[1]), Double.parseDouble(rest[2]), Double.parseDouble(rest[3])) : getWorld().getSpawnLocation();
					Entity entity = spawn(type, location);
					System.out.println("Spawned " + type + " id=" + entity.getEntityId() + " uuid=" + entity.getUniqueId());
					return true;
				}
				case "tp": {
					StandInEntity entity = (StandInEntity) findEntity(rest[0]);
					Location at = entity.getLocation();
					Location to = new Location(at.getWorld(), Double.parseDouble(rest[1]), Double.parseDouble(rest[2]), Double.parseDouble(rest[3]),
							rest.length > 4 ? Float.parseFloat(rest[4]) : at.getYaw(), rest.length > 5 ? Float.parseFloat(rest[5]) : at.getPitch());
					entity.teleport(to);
					System.out.println("Teleported " + describe((Entity) entity) + " to " + to.getX() + " " + to.getY() + " " + to.getZ() + " yaw " + to.getYaw() + " pitch " + to.getPitch());
					return true;
				}
				case "damage":
					damage(findEntity(rest[0]), Double.parseDouble(rest[1]), rest.length > 2 ? findEntity(rest[2]) : null);
					return true;
				case "heal":
					heal(findEntity(rest[0]), Double.parseDouble(rest[1]));
					return true;
				case "click":
					click((Player) findEntity(rest[0]), rest[1].equalsIgnoreCase("left"), hand(rest, 2));
					return true;
				case "interact":
					interact((Player) findEntity(rest[0]), findEntity(rest[1]), hand(rest, 2));
					return true;
				case "steer":
					receive((Player) findEntity(rest[0]), newSteerPacket(Float.parseFloat(rest[2]), Float.parseFloat(rest[1]), rest.length > 3 && Boolean.parseBoolean(rest[3]), rest.length > 4 && Boolean.parseBoolean(rest[4])));
					return true;
				case "chunk": {
					int x = Integer.parseInt(rest[1]), z = Integer.parseInt(rest[2]);
					if (rest[0].equalsIgnoreCase("unload")) System.out.println("Unloaded chunk " + x + "," + z + ": " + unloadChunk(x, z) + " entities saved");
					else if (rest[0].equalsIgnoreCase("load")) System.out.println("Loaded chunk " + x + "," + z + ": " + loadChunk(x, z).size() + " entities");
					else throw new IllegalArgumentException("chunk unload|load <chunk x> <chunk z>");
					return true;
				}
				case "gamemode": {
					StandInEntity player = (StandInEntity) players.get(rest[0]);
					if (player == null) throw new IllegalArgumentException(rest[0] + " is not online");
					player.setGameMode(GameMode.valueOf(rest[1].toUpperCase(Locale.ROOT)));
					System.out.println("Set " + rest[0] + "'s game mode to " + player.getGameMode());
					return true;
				}
				case "block": {
					int x = Integer.parseInt(rest[0]), y = Integer.parseInt(rest[1]), z = Integer.parseInt(rest[2]);
					Material material = Material.valueOf(rest[3].toUpperCase(Locale.ROOT));
					((StandInWorld) getWorld()).setBlock(x, y, z, material);
					System.out.println("Set the block at " + x + " " + y + " " + z + " to " + material);
					return true;
				}
				case "drop":
					drop((Player) findEntity(rest[0]));
					return true;
				case "world": {
					Player player = players.get(rest[0]);
					if (player == null) throw new IllegalArgumentException(rest[0] + " is not online");
					changeWorld(player, rest[1]);
					System.out.println("Moved " + rest[0] + " to world " + rest[1]);
					return true;
				}
				case "tick": {
					int n = rest.length > 0 ? Integer.parseInt(rest[0]) : 1;
					tick(n);
					System.out.println("Ticked " + n + " (now at tick " + scheduler.getCurrentTick() + ")");
					return true;
				}
				default:
					BiConsumer<CommandSender, String[]> handler = consoleLines.get(words[0].toLowerCase(Locale.ROOT));
					if (handler != null) handler.accept(console, rest);
					else if (!dispatchCommand(console, line)) System.out.println("Unknown command. Type \"help\" for help.");
					return true;
			}
		} catch (RuntimeException e) {
			System.out.println("Cannot run '" + line.trim() + "': " + e);
			return true;
		}
	}
}
