/*
 * Bootstraps the plugin. onEnable publishes this instance as the shared api and core, sets up the
 * plugin manager, console sender and two namespaced keys, then reads the server package version,
 * registers listeners, detects optional plugins and reads the config. It then runs the manager
 * setup, which picks a version-specific NMS utility and creates the managers. That step fires
 * ModelEngineInitializeEvent before calling init on each manager and finally sets isInit.
 * onDisable removes every online player from the NMS utility and from the model ticker.
 */
package com.peldalio.modelengine;

import com.google.gson.Gson;
import com.peldalio.modelengine.animation.MEAnimationManager;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.event.ModelEngineInitializeEvent;
import com.peldalio.modelengine.api.util.ConfigManager;
import com.peldalio.modelengine.citizens.ModelTrait;
import com.peldalio.modelengine.commands.BaseCommand;
import com.peldalio.modelengine.generator.MEModelGenerator;
import com.peldalio.modelengine.listener.EntityListener;
import com.peldalio.modelengine.listener.InteractListener;
import com.peldalio.modelengine.listener.PlayerListener;
import com.peldalio.modelengine.listener.WorldListener;
import com.peldalio.modelengine.listener.v18.WorldListener_v18;
import com.peldalio.modelengine.manager.MEControllerManager;
import com.peldalio.modelengine.manager.MEModelManager;
import com.peldalio.modelengine.manager.MEMountManager;
import com.peldalio.modelengine.manager.MEPartManager;
import com.peldalio.modelengine.mythicmobs.listener.MythicListener;
import com.peldalio.modelengine.nms.v1_14_R1.NMSUtil_v1_14_R1;
import com.peldalio.modelengine.nms.v1_15_R1.NMSUtil_v1_15_R1;
import com.peldalio.modelengine.nms.v1_16_R1.NMSUtil_v1_16_R1;
import com.peldalio.modelengine.nms.v1_16_R2.NMSUtil_v1_16_R2;
import com.peldalio.modelengine.nms.v1_16_R3.NMSUtil_v1_16_R3;
import com.peldalio.modelengine.nms.v1_17_1_R1.NMSUtil_v1_17_1_R1;
import com.peldalio.modelengine.nms.v1_17_R1.NMSUtil_v1_17_R1;
import com.peldalio.modelengine.nms.v1_18_R1.NMSUtil_v1_18_R1;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.trait.TraitInfo;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ModelEngine extends ModelEngineAPI{

	/**
	 * Static handle to the running plugin, assigned in onEnable; it stays null until then.
	 */
	public static ModelEngine core;
	/**
	 * These three flags are set once in detectSoftDependedPlugins, true only when that plugin was
	 * present and enabled at that moment.
	 */
	public boolean hasMythicMobs = false;
	public boolean hasCitizens = false;
	public boolean hasMCMMO = false;

	private Gson gson;
	private String version;

	@Override
	public void onEnable() {
		// Setup
		api = this;
		// Assigned before anything else in onEnable, so any listener, command or manager built
		// further down that reads api or core finds this instance already set.
		core = this;
		gson = new Gson();
		pm = Bukkit.getServer().getPluginManager();
		cs = Bukkit.getServer().getConsoleSender();
		modelsKey = new NamespacedKey(this, "models");
		mountKey = new NamespacedKey(this, "mount");

		// Get the version for the packages
		getVersion();

		// Register events
		pm.registerEvents(new PlayerListener(), this);
		pm.registerEvents(new InteractListener(), this);
		pm.registerEvents(new EntityListener(), this);
		
		// 1.18 uses its own world listener
		if (version.contains("1_18")) {
			// version is already filled by getVersion here; the substring test picks this listener
			// for any package ending in a 1_18 revision, such as v1_18_R1.
			pm.registerEvents(new WorldListener_v18(), this);		
		} else {
			pm.registerEvents(new WorldListener(), this);			
		}

		// Detect Plugins
		detectSoftDependedPlugins();


		cs.sendMessage(ChatColor.AQUA + "[Model Engine] Engine Activated.");

		// Register commands
		getCommand("meg").setExecutor(new BaseCommand(this));

		// Start the first part of the engine
		setConfigManager(new ConfigManager());
		// The config is read before runDelayedTask, so every manager created there is built after
		// it has loaded.
		getConfigManager().readConfig(false, true);

		// Runs synchronously inside onEnable; nothing in the shown code schedules it for a later
		// tick.
		runDelayedTask();
	}

	@Override
	public void onDisable() {

		// Each online player is dropped from both the NMS utility and the model ticker, so a
		// reload starts with no player state left from the previous run.
		for (Player player : Bukkit.getOnlinePlayers()) {
			api.getNMSUtils().removePlayer(player);
			api.getModelManager().getModelTicker().removePlayer(player);
		}

		cs.sendMessage(ChatColor.RED + "[Model Engine] Core shut down.");
	}

	@Override
	public Gson getGson() {
		return gson;
	}

	// Get the version in the format v1_xx_Ry from the server package name
	private void getVersion() {
		// For a CraftBukkit server the package looks like org.bukkit.craftbukkit.v1_16_R3, and the
		// last segment v1_16_R3 becomes version; with no dot, lastIndexOf gives -1 and the whole
		// name is kept.
		String name = Bukkit.getServer().getClass().getPackage().getName();
		version = name.substring(name.lastIndexOf('.') + 1);
	}

	// Soft-depend on plugins
	private void detectSoftDependedPlugins() {
		// Each optional plugin counts only if it is both installed and enabled; a disabled copy is
		// treated as absent.
		Plugin p = pm.getPlugin("MythicMobs");
		if (p != null && p.isEnabled()) {
			hasMythicMobs = true;
			pm.registerEvents(new MythicListener(), this);
		}
		p = pm.getPlugin("Citizens");
		if (p != null && p.isEnabled()) {
			hasCitizens = true;
			// Citizens NPCs get ModelTrait under the trait name "model".
			CitizensAPI.getTraitFactory().registerTrait(TraitInfo.create(ModelTrait.class).withName("model"));
		}
		p = pm.getPlugin("mcMMO");
		hasMCMMO = p != null && p.isEnabled();
	}

	/*
	  Second setup step: the managers are created and the initialize event
	  is fired before they are initialized, so other plugins can hook in
	  and register their extensions.
	 */
	private void runDelayedTask() {
		// Setups
		applyNMS();
		setPartManager(new MEPartManager());
		setModelGenerator(new MEModelGenerator());
		setModelManager(new MEModelManager());
		setControllerManager(new MEControllerManager());
		setAnimationManager(new MEAnimationManager());
		setPlayerMountManager(new MEMountManager());

		// Lets other plugins hook into the managers before they are initialized
		Bukkit.getPluginManager().callEvent(new ModelEngineInitializeEvent());

		// Initialize the managers
		nmsUtils.init();
		// Initialization follows a fixed order: NMS utility first, then parts, generator, model,
		// controller and animation managers, after the initialize event has let other plugins
		// touch the managers.
		partManager.init();
		modelGenerator.init();
		modelManager.init();
		controllerManager.init();
		animationManager.init();

		isInit = true;
	}

	// Gets the proper NMS version
	private void applyNMS() {
		// An NMS utility that is already set is kept; otherwise the version string picks one, and
		// a version not listed below sets nothing.
		if (nmsUtils != null)
			return;
		switch (version) {
		case "v1_14_R1":
			setNMSUtils(new NMSUtil_v1_14_R1());
			break;
		case "v1_15_R1":
			setNMSUtils(new NMSUtil_v1_15_R1());
			break;
		case "v1_16_R1":
			setNMSUtils(new NMSUtil_v1_16_R1());
			break;
		case "v1_16_R2":
			setNMSUtils(new NMSUtil_v1_16_R2());
			break;
		case "v1_16_R3":
			setNMSUtils(new NMSUtil_v1_16_R3());
			break;
		case "v1_17_R1":
			// Servers on 1.17 and 1.17.1 share the v1_17_R1 package, so the Bukkit version string
			// decides which utility is used.
			if (Bukkit.getBukkitVersion().contains("1.17.1")) {
				setNMSUtils(new NMSUtil_v1_17_1_R1());
			} else {
				setNMSUtils(new NMSUtil_v1_17_R1());
			}
			break;
		case "v1_18_R1":
			setNMSUtils(new NMSUtil_v1_18_R1());
			break;
		}
	}
}
