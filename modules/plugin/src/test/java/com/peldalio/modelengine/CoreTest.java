/*
 * Copies a prepared box.model into the cache folder of a temporary data folder, then loads and
 * enables the plug-in from its plugin.yml on one server shared by all tests of the class. The
 * tests read the cached blueprint, step an animation state by server ticks and check a part's
 * rotation and position, and unload and reload a chunk to see the model return on the reloaded
 * entity. Entities spawned by one test stay in the shared world for the next.
 */
package com.peldalio.modelengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in enabled on the v1_16_R3 server stand-in, with a cache/box.model in its data folder.
 */
class CoreTest {

    @TempDir
    static File data;
    static CraftServer server;

    @BeforeAll
    static void enable() throws Exception {
        // Files.copy does not create parent folders, so cache must exist first.
        new File(data, "cache").mkdirs();
        try (InputStream in = CoreTest.class.getResourceAsStream("/core/box.model")) {
            Files.copy(in, new File(data, "cache/box.model").toPath());
        }
        server = new CraftServer("1.16.5-R0.1-SNAPSHOT");
        // Loading registers the plug-in with this data folder; enabling is a separate step.
        server.loadPlugin(data, CoreTest.class.getResource("/plugin.yml"), CoreTest.class.getClassLoader());
        server.enablePlugins();
    }

    @AfterAll
    static void stop() {
        // Shuts the shared server down after the last test.
        server.shutdown();
    }

    @Test
    void modelIsReadFromTheCache() {
        ModelBlueprint box = ModelEngineAPI.getModelBlueprint("box");
        assertEquals(1.5f, box.getEyeHeight());
        // List.copyOf keeps the key set's iteration order, so this also checks that the animations
        // come back in the order idle, spin.
        assertEquals(List.of("idle", "spin"), List.copyOf(box.getAnimations().keySet()));
        assertEquals(0.25, box.getBone("head").getLocalOffsetZ());
        assertTrue(box.getBone("head").getOption("head"));
        // The key is compared through its string form parsed as a double, so 90 and 90.0 both
        // pass.
        assertEquals(90, Double.parseDouble(box.getAnimation("spin").getTimeline("head").getRotation(10).getKeyY().toString()));
    }

    @Test
    void stateIsSteppedToItsPose() {
        ModeledEntity modeled = ModelEngineAPI.createModeledEntity(server.spawn(EntityType.PIG, new Location(server.getWorld(), 0, 64, 0)));
        ActiveModel model = ModelEngineAPI.createActiveModel("box");
        assertTrue(modeled.addActiveModel(model));
        // Height 2 is reported once the box model is added to the pig.
        assertEquals(2, modeled.getHeight());
        // Lerp-in of 3 frames at speed 2: frames -3 and -1, then 1, 3 and 5 between the keys at 0 and 10.
        model.addState("spin", 3, 0, 2);
        PartEntity head = model.getPartEntity("head");

        // After two ticks the lerp-in is over and the Y rotation equals the key at frame 0, 40
        // degrees.
        server.tick(2);
        assertEquals(40, Math.toDegrees(head.getDeltaRotation().getY()), 1e-6, "lerp-in ends on the first key");
        // Three more ticks reach frame 5, halfway between 40 at frame 0 and 90 at frame 10: 40 +
        // (90 - 40) * 5 / 10 = 65.
        server.tick(3);
        assertEquals(65, Math.toDegrees(head.getDeltaRotation().getY()), 1e-6);
        assertEquals(new Vector(0, 4, -8), head.getDeltaPosition());
        assertEquals(new Vector(0, 1.75, -0.25), head.getGlobalPosition());
    }

    @Test
    void modelIsRestoredOnTheEntityItsChunkLoads() {
        // x and z of 32 lie in chunk 2, 2, since 32 / 16 = 2, which is the chunk unloaded next.
        ModelEngineAPI.createModeledEntity(server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 32, 64, 32))).addActiveModel(ModelEngineAPI.createActiveModel("box"));
        server.unloadChunk(2, 2);
        // Reloading gives a new entity object; the modeled entity is looked up by unique id, and
        // assertSame checks it is bound to the new object.
        Entity loaded = server.loadChunk(2, 2).get(0);
        ModeledEntity modeled = ModelEngineAPI.getModeledEntity(loaded.getUniqueId());
        assertSame(loaded, modeled.getEntity().getBase());

        // 30 damage is more than a zombie's 20 health, so it dies; the tick lets the death be
        // handled before the parts are checked.
        server.damage(loaded, 30, null);
        server.tick(1);
        assertTrue(modeled.getActiveModel("box").getPartEntities().isEmpty(), "the death removes the parts");
    }
}
