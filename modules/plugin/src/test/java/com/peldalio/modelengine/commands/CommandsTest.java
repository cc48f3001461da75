/*
 * Copies two cached models into ModelEngine's data folder, loads ModelEngine and the npc plug-in
 * found by name among the plugin.yml files on the class path, and shares one server and one
 * operator player across the tests. Commands are run either by that player or by Sender, a console
 * record that answers permissions from a predicate and keeps its messages; run returns the last
 * message. One test shuts the server down and calls start again, which replaces the static server
 * and player while the data folders stay.
 */
package com.peldalio.modelengine.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.StandInEntity;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /meg as ModelEngine registers it, with the Citizens stand-in, on the v1_16_R3 server stand-in.
 * Steve is an operator; the senders below are consoles with the permissions their test gives.
 */
class CommandsTest {

    /**
     * Success replies are expected to start with GREEN and error replies with RED.
     */
    static final String GREEN = "\u00A7a", RED = "\u00A7c";

    @TempDir
    static File data;
    static CraftServer server;
    static Player steve;

    @BeforeAll
    static void enable() throws IOException {
        for (String model : List.of("/core/box.model", "/commands/tagged.model")) {
            // The resource name keeps its leading slash: /core/box.model gives /box.model, so the
            // file lands at ModelEngine/cache/box.model.
            File to = new File(data, "ModelEngine/cache" + model.substring(model.lastIndexOf('/')));
            to.getParentFile().mkdirs();
            try (InputStream in = CommandsTest.class.getResourceAsStream(model)) {
                Files.copy(in, to.toPath());
            }
        }
        start();
    }

    static void start() throws IOException {
        server = new CraftServer("1.16.5-R0.1-SNAPSHOT");
        // Each plug-in gets a data folder named after it under data; ModelEngine's is the one the
        // models were copied into.
        for (String name : List.of("ModelEngine", "Citizens"))
            server.loadPlugin(new File(data, name), pluginYml(name), CommandsTest.class.getClassLoader());
        server.enablePlugins();
        steve = server.join("Steve");
        ((StandInEntity) steve).setOp(true);
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    static URL pluginYml(String name) throws IOException {
        // Every plugin.yml visible to the class loader is read until one names the plug-in.
        for (URL url : Collections.list(CommandsTest.class.getClassLoader().getResources("plugin.yml")))
            try (InputStream in = url.openStream()) {
                // The leading newline lets a name on the first line match, and the trailing one
                // keeps a longer name with the same start from matching; a name line with no line
                // break after it never matches.
                if (("\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8)).contains("\nname: " + name + "\n"))
                    return url;
            }
        // No matching file ends setup with FileNotFoundException.
        throw new FileNotFoundException("plugin.yml of " + name);
    }

    /** A console that has the permissions the test gives it and keeps what it is told. */
    record Sender(Predicate<String> perms, List<String> said) implements CommandSender {
        /**
         * Starts with an empty, growable list of messages.
         */
        Sender(Predicate<String> perms) { this(perms, new ArrayList<>()); }
        public void sendMessage(String message) { said.add(message); }
        public String getName() { return "CONSOLE"; }
        public boolean hasPermission(String name) { return perms.test(name); }
    }

    /** Runs a command line and gives back the last message its sender got. */
    static String run(CommandSender sender, String line) {
        server.dispatchCommand(sender, line);
        // Only a Sender or a player from the server can be read; any other sender type fails the
        // cast.
        List<String> said = sender instanceof Sender s ? s.said() : ((StandInEntity) sender).getMessages();
        // Messages are never cleared between commands, so a command that replies nothing returns
        // an earlier message; null comes only when the sender got nothing at all.
        return said.isEmpty() ? null : said.get(said.size() - 1);
    }

    @Test
    void disguiseAndUndisguise() {
        assertEquals(GREEN + "You are now disguised as box.", run(steve, "meg disguise box"));
        ModeledEntity me = ModelEngineAPI.getModeledEntity(steve.getUniqueId());
        assertEquals(Set.of("box"), me.getAllActiveModel().keySet());
        // The disguise also makes the player invisible, and undisguising later reverses it.
        assertTrue(me.isInvisible());
        // an unknown id leaves the disguise as it was
        assertEquals(RED + "Model not found.", run(steve, "meg disguise nope"));
        assertEquals(Set.of("box"), me.getAllActiveModel().keySet());

        assertEquals(GREEN + "You are no longer disguised.", run(steve, "meg undisguise"));
        // The modeled entity is gone only after a tick, so the lookup comes after it.
        server.tick(1);
        assertNull(ModelEngineAPI.getModeledEntity(steve.getUniqueId()));
        // The old ModeledEntity reference still answers after removal and reports the player
        // visible again.
        assertFalse(me.isInvisible());
    }

    @Test
    void summon() {
        assertEquals(GREEN + "Summoned box.", run(steve, "meg summon box"));
        // The summoned entity is the first pig in the world, as no other test here spawns pigs.
        Entity pig = server.getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.PIG).findFirst().orElseThrow();
        assertTrue(ModelEngineAPI.getModeledEntity(pig.getUniqueId()).getAllActiveModel().containsKey("box"));
    }

    @Test
    void reloadConfig() throws IOException {
        Path config = new File(data, "ModelEngine/config.yml").toPath();
        // The pattern runs to the end of that line only, since a dot does not match a line break,
        // and only the first match is replaced.
        Files.writeString(config, Files.readString(config).replaceFirst("Detection-Range: .*", "Detection-Range: 7.0"));
        assertEquals(GREEN + "[Model Engine] Config reloaded.", run(new Sender(p -> true), "meg reload config"));
        // Reloading reads the changed file, so the range becomes 7.
        assertEquals(7, ModelEngineAPI.api.getConfigManager().detectionRange);
    }

    @Test
    void dispatchChecksEachNode() {
        Sender console = new Sender(p -> true);
        // A console with every permission still gets the players-only error.
        assertEquals(RED + "[Model Engine] This command can only be used by players.", run(console, "meg disguise box"));
        // no subcommand named: only those the console may use are listed
        console.said().clear();
        // With the earlier replies cleared, said holds exactly what a bare meg prints.
        run(console, "meg");
        assertEquals(List.of("\u00A7b/meg reload"), console.said());
        // Denying only the reload node is enough to get the permission error for reload config.
        assertEquals(RED + "[Model Engine] You do not have permission to use this command.",
                run(new Sender(p -> !p.equals("modelengine.command.reload")), "meg reload config"));

        // Completion offers subcommands by prefix and model ids after disguise; the console is
        // offered only reload.
        assertEquals(List.of("disguise"), server.tabComplete(steve, "meg di"));
        assertEquals(List.of("box"), server.tabComplete(steve, "meg disguise b"));
        assertEquals(List.of("reload"), server.tabComplete(console, "meg "));
    }

    @Test
    void traitCommandsOnAnNpcAndAfterARestart() throws IOException {
        // Sets up an npc with the model trait, then adds a model, a state and a tag name through
        // meg trait subcommands; their replies are not checked.
        for (String line : List.of("npc create ZOMBIE Bob", "npc trait model", "npc spawn",
                "meg trait model add tagged", "meg trait state add tagged idle 2", "meg trait tag set name Big Bob"))
            run(steve, line);
        // A non-numeric step height fails with the number parser's own message appended.
        assertEquals(RED + "[Model Engine] Invalid number. For input string: \"high\"", run(steve, "meg trait stepheight high"));
        assertNpcModel();

        // Citizens saves the trait on shutdown and loads and spawns the NPC on the first tick
        server.shutdown();
        // start builds a new server over the same data folders, so the saved trait is read back;
        // steve then refers to the new player.
        start();
        server.tick(1);
        assertNpcModel();
    }

    @Test
    void traitModelIsBackAfterDespawnAndSpawn() {
        for (String line : List.of("npc create TURTLE Tom", "npc trait model", "npc spawn", "meg trait model add box", "npc despawn"))
            run(steve, line);
        // The spawn reply ends with the entity's UUID and one trailing character; the text after
        // the last space, minus that character, is parsed.
        String spawned = run(steve, "npc spawn");
        UUID tom = UUID.fromString(spawned.substring(spawned.lastIndexOf(' ') + 1, spawned.length() - 1));
        assertEquals(Set.of("box"), ModelEngineAPI.getModeledEntity(tom).getAllActiveModel().keySet());
    }

    static void assertNpcModel() {
        // The npc is the only zombie in this world, so the first one found is it.
        Entity bob = server.getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE).findFirst().orElseThrow();
        ModeledEntity me = ModelEngineAPI.getModeledEntity(bob.getUniqueId());
        // Both the state and the tag name set by command must be present, including after the
        // restart.
        assertEquals(Set.of("idle"), me.getActiveModel("tagged").getStates());
        assertEquals("Big Bob", me.getNametagHandler().getCustomName("name"));
    }
}
