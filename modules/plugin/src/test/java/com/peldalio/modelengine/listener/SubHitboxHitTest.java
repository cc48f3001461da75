package com.peldalio.modelengine.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.armorstand.IHitbox;
import com.peldalio.modelengine.model.part.MESubHitboxEntity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On the v1_16_R3 server stand-in: a player's hit on a sub-hitbox goes through the hitbox to the modeled entity.
 */
class SubHitboxHitTest {

    @TempDir
    File data;

    @Test
    void hitOnSubHitboxPassesItsShareToTheModeledEntity() throws Exception {
        new File(data, "cache").mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/listener/hand.model")) {
            Files.copy(in, new File(data, "cache/hand.model").toPath());
        }
        CraftServer server = new CraftServer("1.16.5-R0.1-SNAPSHOT");
        server.loadPlugin(data, getClass().getResource("/plugin.yml"), getClass().getClassLoader());
        server.enablePlugins();
        Player player = server.join("Steve");
        LivingEntity zombie = (LivingEntity) server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 0, 0, 2));
        ModeledEntity model = ModelEngineAPI.createModeledEntity(zombie);
        ActiveModel hand = ModelEngineAPI.createActiveModel("hand");
        model.addActiveModel(hand);
        IHitbox hitbox = ((MESubHitboxEntity) hand.getPartEntity("b_hand")).getHitbox();
        hitbox.passPercentage(0.5f);

        // The player's hit on the hand, as the plug-in deals it once its raytrace finds the hitbox.
        ModelEngineAPI.api.getNMSUtils().playerAttackEntity(player, server.getEntity(hitbox.getUniqueID()));

        assertEquals(19.5, zombie.getHealth(), "the zombie takes the hand's half of the bare-handed hit");
        assertEquals("b_hand", model.getLastSubHitbox());
        server.shutdown();
    }
}
