/*
 * Starts one 1.16.5 server for the whole class, with ModelEngine and MythicMobs loaded in that
 * order, a saddle model in ModelEngine's cache, and a console sender that collects every message
 * it is sent. Tests run skill lines through mm cast and conditions through mm check, read whether
 * the last reply ends in true or false, and then inspect the model state through ModelEngineAPI.
 * The server and the message list are static, so entities from earlier tests stay in the world.
 * Each test therefore spawns its own zombie and addresses it by UUID. VFXTest reuses pluginYml and
 * the console sender.
 */
package com.peldalio.modelengine.mythicmobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in and the MythicMobs stand-in enabled on the v1_16_R3 server stand-in; skill lines go
 * through the stand-in's {@code mm} command, so MythicListener builds them as the plug-in registers it.
 */
class MythicMobsTest {

    @TempDir
    static File data;
    static CraftServer server;
    /**
     * Filled by the console sender and cleared by each mm call, so it holds only the replies to
     * the latest line.
     */
    static final List<String> said = new ArrayList<>();
    static final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { said.add(message); }
        public String getName() { return "CONSOLE"; }
        // Every permission is granted, so command permission checks pass for the console.
        public boolean hasPermission(String name) { return true; }
    };

    @BeforeAll
    static void enable() throws Exception {
        // Each plug-in gets its own folder under the temp dir; only ModelEngine's is seeded with a
        // cache file.
        File engine = new File(data, "ModelEngine");
        new File(engine, "cache").mkdirs();
        try (InputStream in = MythicMobsTest.class.getResourceAsStream("/mythicmobs/saddle.model")) {
            Files.copy(in, new File(engine, "cache/saddle.model").toPath());
        }
        server = new CraftServer("1.16.5-R0.1-SNAPSHOT");
        server.loadPlugin(engine, pluginYml("ModelEngine"), MythicMobsTest.class.getClassLoader());
        server.loadPlugin(new File(data, "MythicMobs"), pluginYml("MythicMobs"), MythicMobsTest.class.getClassLoader());
        server.enablePlugins();
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    static URL pluginYml(String name) throws IOException {
        for (URL url : Collections.list(MythicMobsTest.class.getClassLoader().getResources("plugin.yml")))
            try (InputStream in = url.openStream()) {
                // (?s) lets .* cross lines and (^|\n) ties the name to the first or any later
                // line, and \r?\n accepts both line endings. As a result, name: ModelEngine does
                // not match ModelEngineX, and a name on a last line with no line break is missed.
                if (new String(in.readAllBytes(), StandardCharsets.UTF_8).matches("(?s).*(^|\n)name: " + name + "\r?\n.*"))
                    return url;
            }
        // Reached when no plugin.yml on the classpath declares that name.
        throw new FileNotFoundException("plugin.yml of " + name);
    }

    /** Runs an {@code mm} line as the console and gives back the last answer. */
    static String mm(String line) {
        said.clear();
        server.dispatchCommand(console, "mm " + line);
        // An empty string means the command sent no message at all.
        return said.isEmpty() ? "" : said.get(said.size() - 1);
    }

    static Entity modeled(String modelLine) {
        Entity zombie = server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 0, 64, 0));
        // The reply must end in : true for the model line to count as applied; otherwise the test
        // stops here.
        assertTrue(mm("cast " + zombie.getUniqueId() + " " + modelLine).endsWith(": true"));
        return zombie;
    }

    @Test
    void modelGivesTheCasterThatModel() {
        // Uses the meg: prefixed form, while the other tests use the bare mechanic name.
        Entity zombie = modeled("meg:model{mid=saddle}");
        // Exactly one active model, keyed by its id.
        assertEquals(List.of("saddle"), List.copyOf(ModelEngineAPI.getModeledEntity(zombie.getUniqueId()).getAllActiveModel().keySet()));
    }

    @Test
    void unknownModelIdGivesNoModel() {
        Entity zombie = server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 0, 64, 0));
        assertTrue(mm("cast " + zombie.getUniqueId() + " model{mid=nothing}").endsWith(": false"));
        // A failed model line leaves no modeled entity behind.
        assertNull(ModelEngineAPI.getModeledEntity(zombie.getUniqueId()));
    }

    @Test
    void stateIsAddedAndRemoved() {
        Entity zombie = modeled("model{mid=saddle}");
        ActiveModel model = ModelEngineAPI.getModeledEntity(zombie.getUniqueId()).getActiveModel("saddle");
        mm("cast " + zombie.getUniqueId() + " state{m=saddle;s=kick;li=2}");
        assertTrue(model.getStates().contains("kick"));
        // Removal names only the state, not the model it was added to.
        mm("cast " + zombie.getUniqueId() + " state{s=kick;r=true;i=true}");
        assertFalse(model.getStates().contains("kick"));
    }

    @Test
    void subModelPartIsRemovedByItsCustomId() {
        Entity zombie = modeled("model{mid=saddle}");
        ActiveModel model = ModelEngineAPI.getModeledEntity(zombie.getUniqueId()).getActiveModel("saddle");
        // Adds a part under the custom id extra, then removes it by that id alone.
        assertTrue(mm("cast " + zombie.getUniqueId() + " submodel{m=saddle;p=mount;sm=saddle;sp=body;c=extra}").endsWith(": true"));
        assertNotNull(model.getPartEntity("extra"));
        assertTrue(mm("cast " + zombie.getUniqueId() + " submodel{m=saddle;r=true;c=extra}").endsWith(": true"));
        assertNull(model.getPartEntity("extra"));
    }

    @Test
    void playerIsSeatedAndUnseatedAndTheMountedModelAnswers() {
        Entity zombie = modeled("model{mid=saddle;drive=true;ride=true}");
        ModeledEntity modeled = ModelEngineAPI.getModeledEntity(zombie.getUniqueId());
        IMountHandler mount = modeled.getMountHandler();
        Player steve = server.join("steve");

        // Mounting with no options is expected to make steve the driver.
        assertTrue(mm("cast " + zombie.getUniqueId() + " mountmodel @PlayerByName{name=steve}").endsWith(": true"));
        assertEquals(steve, mount.getDriver());
        assertTrue(mm("check steve drivingmodel").endsWith(": true"));
        assertTrue(mm("check " + zombie.getUniqueId() + " meg:modelhasdriver").endsWith(": true"));
        // The targeter finds the model the caster drives; lockhead acts on it.
        mm("cast steve lockhead{lp=true} @MountedModel");
        assertTrue(modeled.isPitchLocked());

        // A dismount with no target clears the driver, and drivingmodel turns false.
        mm("cast " + zombie.getUniqueId() + " dismountmodel");
        assertNull(mount.getDriver());
        assertTrue(mm("check steve drivingmodel").endsWith(": false"));

        // d=false with p=seat seats steve as a passenger on the seat part rather than as the
        // driver.
        mm("cast " + zombie.getUniqueId() + " mountmodel{d=false;p=seat} @PlayerByName{name=steve}");
        assertTrue(mount.hasPassenger("seat", steve));
        assertTrue(mm("check steve ridingmodel{p=seat}").endsWith(": true"));
        // The matching d=false dismount removes that passenger, leaving none.
        mm("cast " + zombie.getUniqueId() + " dismountmodel{d=false} @PlayerByName{name=steve}");
        assertFalse(mount.hasPassengers());
    }
}
