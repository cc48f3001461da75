package com.peldalio.modelengine.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Strict raytrace on the v1_16_R3 server stand-in: a player's hit is taken by the model the player aims at.
 */
class InteractListenerTest {

    @TempDir
    File data;

    @Test
    void hitOnAnotherEntityLandsOnTheAimedModel() throws Exception {
        new File(data, "cache").mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/core/box.model")) {
            Files.copy(in, new File(data, "cache/box.model").toPath());
        }
        CraftServer server = new CraftServer("1.16.5-R0.1-SNAPSHOT");
        server.loadPlugin(data, getClass().getResource("/plugin.yml"), getClass().getClassLoader());
        server.enablePlugins();
        // The player stands at the origin, looking along +z at the 1 x 2 box two blocks away.
        Player player = server.join("Steve");
        LivingEntity aimed = (LivingEntity) server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 0, 0, 2));
        ModeledEntity model = ModelEngineAPI.createModeledEntity(aimed);
        model.addActiveModel(ModelEngineAPI.createActiveModel("box"));
        LivingEntity beside = (LivingEntity) server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 2, 0, 0));

        server.damage(beside, 1, player);

        assertEquals(20, beside.getHealth(), "the hit on the entity beside is cancelled");
        assertEquals(19, aimed.getHealth(), "the player attacks the aimed model's entity");
        assertEquals(9, model.getHurtTick(), "whose model shows the hurt");
        server.shutdown();
    }

    @Test
    void mcMMOFakeDamageStaysOnTheEntityInFront() throws Exception {
        new File(data, "cache").mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/core/box.model")) {
            Files.copy(in, new File(data, "cache/box.model").toPath());
        }
        CraftServer server = new CraftServer("1.16.5-R0.1-SNAPSHOT");
        server.loadPlugin(data, getClass().getResource("/plugin.yml"), getClass().getClassLoader());
        URL mcMMO = Collections.list(getClass().getClassLoader().getResources("plugin.yml")).stream().filter(url -> url.toString().contains("mcmmo")).findFirst().get();
        server.loadPlugin(new File(data, "mcMMO"), mcMMO, getClass().getClassLoader());
        server.enablePlugins();
        server.join("Steve");
        LivingEntity aimed = (LivingEntity) server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 0, 0, 2));
        ModelEngineAPI.createModeledEntity(aimed).addActiveModel(ModelEngineAPI.createActiveModel("box"));
        LivingEntity pig = (LivingEntity) server.spawn(EntityType.PIG, new Location(server.getWorld(), 0, 0, 1));

        server.console("mcmmo damage " + pig.getUniqueId() + " 1 Steve");
        server.console("damage " + pig.getEntityId() + " 1 Steve");

        assertEquals(19, pig.getHealth(), "mcMMO's skill damage stays on the pig, the plain hit does not");
        assertEquals(19, aimed.getHealth(), "the plain hit lands on the aimed model's entity");
        server.shutdown();
    }
}
