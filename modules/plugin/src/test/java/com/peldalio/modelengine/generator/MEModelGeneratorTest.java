/*
 * Writes a config and .bbmodel files into a fresh data folder, enables the plug-in on a 1.16.5
 * server with its console output captured, and then checks what generation left behind. It reads
 * the JSON models, texture and item overrides under the resource pack folder, the optional zip,
 * and the blueprints the API returns. The first test checks one model's pack files and its
 * registered blueprint. The second mixes a Box UV model with a valid one in a subfolder and checks
 * that only the valid one is generated and registered. start must run before any check, and stop
 * undoes its server and standard output changes after each test.
 */
package com.peldalio.modelengine.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.AnimationTimeline;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintAnimation;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in started on the v1_16_R3 server stand-in with .bbmodel files in its blueprints
 * folder: the generator runs at start, then the registry reads the cache.
 */
class MEModelGeneratorTest {

    @TempDir
    File data;
    CraftServer server;
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    final PrintStream systemOut = System.out;

    /**
     * Takes blueprints as pairs of a test resource under /generator/ and a destination under
     * blueprints/, so an odd count throws ArrayIndexOutOfBoundsException. For example,
     * boxy.bbmodel, boxy.bbmodel, robot.bbmodel, zone/robot.bbmodel copies two files, the second
     * into a zone subfolder.
     */
    void start(String config, String... blueprints) throws IOException {
        Files.writeString(new File(data, "config.yml").toPath(), config);
        for (int i = 0; i < blueprints.length; i += 2) {
            File file = new File(data, "blueprints/" + blueprints[i + 1]);
            // Creates subfolders such as zone first, since the copy cannot write into a folder
            // that does not exist.
            file.getParentFile().mkdirs();
            try (InputStream in = getClass().getResourceAsStream("/generator/" + blueprints[i])) {
                // Files.copy refuses an existing target, so the destinations in one call must
                // differ; each test's own temp folder keeps runs apart.
                Files.copy(in, file.toPath());
            }
        }
        // Output is redirected before the server is built, so messages printed while the plug-in
        // enables land in console.
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        server = new CraftServer("1.16.5-R0.1-SNAPSHOT");
        server.loadPlugin(data, getClass().getResource("/plugin.yml"), getClass().getClassLoader());
        server.enablePlugins();
        server.tick(1);
    }

    @AfterEach
    void stop() {
        server.shutdown();
        // Restores the real standard output so later tests print normally again.
        System.setOut(systemOut);
    }

    /**
     * Paths are relative to the resource pack folder the generator writes into the data folder.
     */
    JsonObject json(String path) throws IOException {
        return JsonParser.parseString(Files.readString(new File(data, "resource pack/" + path).toPath())).getAsJsonObject();
    }

    @Test
    void generatesPackAndRegistersModel() throws IOException {
        start("Model-Generator:\n  Create-Zip: true\n", "robot.bbmodel", "robot.bbmodel");

        // Body's pivot is (2, 0, 0): its cube is centred in the model space and the head display
        // puts the pivot back on the armor stand's head.
        JsonObject body = json("assets/modelengine/models/robot/body.json");
        assertEquals("modelengine:entity/robot/skin", body.getAsJsonObject("textures").get("0").getAsString());
        JsonObject torso = body.getAsJsonArray("elements").get(0).getAsJsonObject();
        // from and to span 8 x 12 x 4 and are centred on x = 8 and z = 8, the middle of the
        // 16-unit model space.
        assertEquals("[4.0,2.0,6.0]", torso.get("from").toString());
        assertEquals("[12.0,14.0,10.0]", torso.get("to").toString());
        assertEquals("{\"north\":{\"uv\":[0.0,0.0,4.0,6.0],\"texture\":\"#0\"}}", torso.get("faces").toString());
        JsonObject head = body.getAsJsonObject("display").getAsJsonObject("head");
        // -3.2 equals the pivot's x of 2 times the 1.6 scale, negated.
        assertEquals("[-3.2,3.2,0.0]", head.get("translation").toString());
        assertEquals("[1.6,1.6,1.6]", head.get("scale").toString());
        JsonObject skull = json("assets/modelengine/models/robot/head.json").getAsJsonArray("elements").get(0).getAsJsonObject();
        assertEquals("{\"angle\":22.5,\"axis\":\"y\",\"origin\":[8.0,5.0,8.0]}", skull.get("rotation").toString());
        assertEquals("{\"uv\":[4.0,0.0,7.0,3.0],\"rotation\":90,\"texture\":\"#0\"}", skull.getAsJsonObject("faces").get("south").toString());

        // Only the width of the copied texture is checked: 2 pixels.
        assertEquals(2, ImageIO.read(new File(data, "resource pack/assets/modelengine/textures/entity/robot/skin.png")).getWidth());
        // The order and custom_model_data values of the overrides match the item ids 1 and 2 that
        // body and head get below.
        assertEquals("[{\"predicate\":{\"custom_model_data\":1},\"model\":\"modelengine:robot/body\"},"
                + "{\"predicate\":{\"custom_model_data\":2},\"model\":\"modelengine:robot/head\"}]",
                json("assets/minecraft/models/item/leather_horse_armor.json").get("overrides").toString());

        ModelBlueprint blueprint = ModelEngineAPI.getModelBlueprint("robot");
        assertEquals(0.625f, blueprint.getBoundingBoxWidth());
        assertEquals(1.25f, blueprint.getBoundingBoxHeight());
        assertEquals(1f, blueprint.getEyeHeight());
        BlueprintBone bodyBone = blueprint.getBones().get("body");
        assertEquals(1, bodyBone.getItemId());
        // -0.125 equals body's pivot x of 2 divided by 16, negated, the same sign flip seen in the
        // display translation.
        assertEquals(-0.125, bodyBone.getLocalOffsetX());
        BlueprintBone headBone = bodyBone.getChildren().get("head");
        assertEquals(2, headBone.getItemId());
        assertTrue(headBone.getOption("head"));
        assertEquals(0.75, headBone.getLocalOffsetY());
        // The delta absorbs rounding from the degree-to-radian conversion.
        assertEquals(-Math.toRadians(10), headBone.getLocalRotationX(), 1e-9);

        BlueprintAnimation idle = blueprint.getAnimation("idle");
        assertTrue(idle.isLoop());
        assertEquals(20, idle.getLength());
        AnimationTimeline timeline = idle.getTimeline("head");
        // Keyframe values come back as strings, so the expected rotation is the text 45, not a
        // number.
        assertEquals("45", timeline.getRotation(10).getKeyY());
        assertTrue(timeline.getPosition(0).getSmooth());

        // The config's Create-Zip: true asks for this archive beside the pack folder;
        // try-with-resources closes it before the temp folder is removed.
        try (ZipFile zip = new ZipFile(new File(data, "resource pack.zip"))) {
            assertNotNull(zip.getEntry("pack.mcmeta"));
            assertNotNull(zip.getEntry("assets/modelengine/models/robot/body.json"));
        }
    }

    @Test
    void skipsBoxUvModelAndGeneratesTheOneBesideIt() throws IOException {
        // Enable-Error: true is set here, and the console is then searched for the Box UV message.
        start("Model-Generator:\n  Enable-Error: true\n", "boxy.bbmodel", "boxy.bbmodel", "robot.bbmodel", "zone/robot.bbmodel");

        assertTrue(console.toString(StandardCharsets.UTF_8).contains("Model is using Box UV"));
        // The Box UV case must be reported on its own, not under the generic format error.
        assertFalse(console.toString(StandardCharsets.UTF_8).contains("Invalid model format"));
        // Neither a cache file nor a blueprint exists, so boxy was dropped before caching, while
        // robot in the zone folder still loads.
        assertFalse(new File(data, "cache/boxy.model").exists());
        assertNull(ModelEngineAPI.getModelBlueprint("boxy"));
        // A compartment folder's models take their ids from the compartment size on.
        assertEquals(1001, ModelEngineAPI.getModelBlueprint("robot").getBones().get("body").getItemId());
    }
}
