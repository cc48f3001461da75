// Stand-in for the Minecraft server's launcher (org.bukkit.craftbukkit.Main): starts the server stand-in of one
// version with the plug-in and the asked host plug-in stand-ins, then reads console lines from standard input.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.plugin.PluginDescriptionFile;

public class Main {
	private static final Map<String, String> GAME_VERSIONS = new LinkedHashMap<>();

	static {
		GAME_VERSIONS.put("v1_14_R1", "1.14.4");
		GAME_VERSIONS.put("v1_15_R1", "1.15.2");
		GAME_VERSIONS.put("v1_16_R1", "1.16.1");
		GAME_VERSIONS.put("v1_16_R2", "1.16.3");
		GAME_VERSIONS.put("v1_16_R3", "1.16.5");
		GAME_VERSIONS.put("v1_17_R1", "1.17");
		GAME_VERSIONS.put("v1_18_R1", "1.18.1");
	}

	/**
	 * Unlike CraftBukkit's Main, which parses server options, this takes a version key (default
	 * v1_16_R3), an optional game version, and --with followed by a comma list of folders under
	 * stubs: "v1_17_R1 1.17.1 --with a,b" removes --with and a,b, picks stubs/nms-v1_17_1 if its
	 * pom.xml exists, and adds the jars of stubs/a and stubs/b.
	 */
	public static void main(String[] args) throws Exception {
		List<String> words = new ArrayList<>(Arrays.asList(args));
		List<String> with = new ArrayList<>();
		int at = words.indexOf("--with");
		if (at >= 0) {
			if (at + 1 < words.size()) with.addAll(Arrays.asList(words.get(at + 1).split(",")));
			words.subList(at, Math.min(at + 2, words.size())).clear();
		}
		String version = words.isEmpty() ? "v1_16_R3" : words.get(0);
		if (!GAME_VERSIONS.containsKey(version)) throw new IllegalArgumentException("Unknown version " + version + "; one of " + GAME_VERSIONS.keySet());
		String gameVersion = words.size() > 1 ? words.get(1) : GAME_VERSIONS.get(version);

		List<URL> jars = new ArrayList<>();
		File versionJar = jarIn(versionModule(version, gameVersion));
		if (versionJar != null) jars.add(versionJar.toURI().toURL());
		List<File> pluginJars = new ArrayList<>();
		File modelEngine = new File("modules/plugin/target/ModelEngine.jar");
		if (modelEngine.isFile()) pluginJars.add(modelEngine);
		else System.out.println("ModelEngine.jar not found (" + modelEngine + "): starting without the plug-in.");
		for (String host : with) {
			File jar = jarIn(new File("stubs/" + host.trim().toLowerCase(Locale.ROOT)));
			if (jar != null) pluginJars.add(jar);
			else System.out.println("No jar for " + host + " under stubs/" + host.trim().toLowerCase(Locale.ROOT) + "/target: starting without it.");
		}
		for (File jar : pluginJars) jars.add(jar.toURI().toURL());
		ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), Main.class.getClassLoader());

		String bukkitVersion = gameVersion + "-R0.1-SNAPSHOT";
		StandInServer server;
		try {
			server = (StandInServer) Class.forName("org.bukkit.craftbukkit." + version + ".CraftServer", true, loader).getConstructor(String.class).newInstance(bukkitVersion);
		} catch (ClassNotFoundException e) {
			System.out.println("No org.bukkit.craftbukkit." + version + ".CraftServer in " + versionJar + ": running a plain StandInServer, whose package names no version.");
			server = new StandInServer(bukkitVersion);
		}
		System.out.println("Starting " + server.getClass().getName() + " for " + bukkitVersion);

		for (File jar : pluginJars) {
			URL pluginYml = new URL("jar:" + jar.toURI() + "!/plugin.yml");
			String name;
			try (InputStream yml = pluginYml.openStream()) {
				name = new PluginDescriptionFile(yml).getName();
			}
			server.loadPlugin(new File("run/plugins", name), pluginYml, loader);
		}
		server.enablePlugins();
		System.out.println("Done. Console: join <name>, quit <name>, sudo <player> <command>, op <player>, spawn <type> [x y z], tp <who> <x> <y> <z> [yaw pitch], "
				+ "damage <who> <amount> [attacker], heal <who> <amount>, click <player> left|right [hand|off_hand], interact <player> <who> [hand|off_hand], "
				+ "steer <player> <forward> <sideways> [jump] [sneak], chunk unload|load <chunk x> <chunk z>, gamemode <player> survival|creative|adventure|spectator, block <x> <y> <z> <material>, drop <player>, "
				+ "world <player> <name>, tick [n], stop, or a plug-in command (<who>: a player, or an entity's id or uuid).");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		// Each standard-input line runs through the server's console; "stop" has already shut it
		// down, so only end of input reaches the shutdown below.
		while ((line = in.readLine()) != null) {
			System.out.println("> " + line);
			if (!server.console(line)) return;
		}
		server.shutdown();
	}

	private static File versionModule(String version, String gameVersion) {
		if (version.equals("v1_17_R1")) {
			File v1171 = new File("stubs/nms-v1_17_1");
			return gameVersion.startsWith("1.17.1") && new File(v1171, "pom.xml").isFile() ? v1171 : new File("stubs/nms-v1_17");
		}
		return new File(version.equals("v1_18_R1") ? "stubs/nms-v1_18" : "stubs/nms-legacy");
	}

	private static File jarIn(File module) throws IOException {
		File[] jars = new File(module, "target").listFiles((dir, n) -> n.endsWith(".jar") && !n.endsWith("-sources.jar") && !n.startsWith("original-"));
		if (jars == null || jars.length == 0) {
			System.out.println("No jar in " + new File(module, "target") + " (run mvn package).");
			return null;
		}
		return jars[0];
	}
}
