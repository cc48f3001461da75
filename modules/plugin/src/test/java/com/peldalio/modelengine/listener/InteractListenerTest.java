/*
 * Enables the plug-in on a 1.16.5 server with a prebuilt model in its cache, gives a zombie that
 * model, and drives hits and clicks through the server to check where they land. The player joins
 * at the origin and the modeled zombie stands two blocks ahead. The first three tests add a second
 * entity, either beside the player or between player and model, and assert health or the recorded
 * clicks. One test also loads mcMMO so its skill damage can be told apart from a plain hit. The
 * last test attacks a sub-hitbox directly to check the share of damage it passes on. Every test
 * builds its own server and shuts it down at its end.
 */
package com.peldalio.modelengine.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.armorstand.IHitbox;
import com.peldalio.modelengine.model.part.MESubHitboxEntity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Strict raytrace on the v1_16_R3 server stand-in: a player's hit is taken by the model the player aims at.
 */
class InteractListenerTest {

    @TempDir
    File data;

    /** The plug-in, with the model in its cache (and the mcMMO stand-in when asked), enabled on a v1_16_R3 server. */
    CraftServer start(String model, boolean withMcMMO) throws Exception {
        new File(data, "cache").mkdirs();
        try (InputStream in = getClass().getResourceAsStream(model)) {
            // The model is copied into data/cache under its own file name, so /core/box.model
            // becomes cache/box.model; a missing resource makes the copy fail.
            Files.copy(in, new File(data, "cache/" + new File(model).getName()).toPath());
        }
        CraftServer server = new CraftServer("1.16.5-R0.1-SNAPSHOT");
        server.loadPlugin(data, getClass().getResource("/plugin.yml"), getClass().getClassLoader());
        if (withMcMMO) {
            // Picks the first plugin.yml on the classpath whose URL contains mcmmo; get() throws
            // NoSuchElementException when there is none.
            URL mcMMO = Collections.list(getClass().getClassLoader().getResources("plugin.yml")).stream().filter(url -> url.toString().contains("mcmmo")).findFirst().get();
            // Both plug-ins are loaded before enablePlugins, so they are enabled in the same pass.
            server.loadPlugin(new File(data, "mcMMO"), mcMMO, getClass().getClassLoader());
        }
        server.enablePlugins();
        return server;
    }

    @Test
    void hitOnAnotherEntityLandsOnTheAimedModel() throws Exception {
        CraftServer server = start("/core/box.model", false);
        // The player stands at the origin, looking along +z at the 1 x 2 box two blocks away.
        Player player = server.join("Steve");
        // Sits on the player's line of sight at z = 2.
        LivingEntity aimed = (LivingEntity) server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 0, 0, 2));
        ModeledEntity model = ModelEngineAPI.createModeledEntity(aimed);
        model.addActiveModel(ModelEngineAPI.createActiveModel("box"));
        // Placed at x = 2, off the line of sight along +z.
        LivingEntity beside = (LivingEntity) server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 2, 0, 0));

        // The hit is dealt to the entity beside, not the aimed one.
        server.damage(beside, 1, player);

        // 20 is the zombie's untouched health, so the 1 damage reached only the aimed zombie.
        assertEquals(20, beside.getHealth(), "the hit on the entity beside is cancelled");
        assertEquals(19, aimed.getHealth(), "the player attacks the aimed model's entity");
        assertEquals(9, model.getHurtTick(), "whose model shows the hurt");
        server.shutdown();
    }

    @Test
    void rightClickOnAnotherEntityLandsOnlyOnTheAimedModel() throws Exception {
        CraftServer server = start("/core/box.model", false);
        Player player = server.join("Steve");
        LivingEntity aimed = (LivingEntity) server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 0, 0, 2));
        ModelEngineAPI.createModeledEntity(aimed).addActiveModel(ModelEngineAPI.createActiveModel("box"));
        LivingEntity beside = (LivingEntity) server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 2, 0, 0));
        List<UUID> clicked = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            // MONITOR handlers run after all other priorities, so this one sees whether the
            // plug-in cancelled each event; only uncancelled clicks are recorded.
            @EventHandler(priority = EventPriority.MONITOR)
            public void onClick(PlayerInteractEntityEvent e) {
                if (!e.isCancelled()) clicked.add(e.getRightClicked().getUniqueId());
            }
        }, ModelEngineAPI.api);

        server.interact(player, beside, EquipmentSlot.HAND);

        // A list with exactly one entry shows the click was moved to the aimed entity, not sent
        // twice.
        assertEquals(List.of(aimed.getUniqueId()), clicked, "the click goes to the aimed model's entity, not also to the one beside");
        server.shutdown();
    }

    @Test
    void mcMMOFakeDamageStaysOnTheEntityInFront() throws Exception {
        CraftServer server = start("/core/box.model", true);
        server.join("Steve");
        LivingEntity aimed = (LivingEntity) server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 0, 0, 2));
        ModelEngineAPI.createModeledEntity(aimed).addActiveModel(ModelEngineAPI.createActiveModel("box"));
        // The pig stands at z = 1, between the player and the modeled zombie.
        LivingEntity pig = (LivingEntity) server.spawn(EntityType.PIG, new Location(server.getWorld(), 0, 0, 1));

        // mcMMO's command takes the target by UUID, while the plain damage command takes the
        // numeric entity id.
        server.console("mcmmo damage " + pig.getUniqueId() + " 1 Steve");
        server.console("damage " + pig.getEntityId() + " 1 Steve");

        assertEquals(19, pig.getHealth(), "mcMMO's skill damage stays on the pig, the plain hit does not");
        assertEquals(19, aimed.getHealth(), "the plain hit lands on the aimed model's entity");
        server.shutdown();
    }

    @Test
    void hitOnSubHitboxPassesItsShareToTheModeledEntity() throws Exception {
        CraftServer server = start("/listener/hand.model", false);
        Player player = server.join("Steve");
        LivingEntity zombie = (LivingEntity) server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 0, 0, 2));
        ModeledEntity model = ModelEngineAPI.createModeledEntity(zombie);
        ActiveModel hand = ModelEngineAPI.createActiveModel("hand");
        model.addActiveModel(hand);
        // b_hand is a part of the hand model whose entity must be a sub-hitbox; any other kind of
        // part makes the cast throw ClassCastException.
        IHitbox hitbox = ((MESubHitboxEntity) hand.getPartEntity("b_hand")).getHitbox();
        // Half of each hit on this hitbox is to reach the modeled entity.
        hitbox.passPercentage(0.5f);

        // The player's hit on the hand, as the plug-in deals it once its raytrace finds the hitbox.
        ModelEngineAPI.api.getNMSUtils().playerAttackEntity(player, server.getEntity(hitbox.getUniqueID()));

        // A bare-handed hit of 1 at a half share gives 0.5, so 20 drops to 19.5.
        assertEquals(19.5, zombie.getHealth(), "the zombie takes the hand's half of the bare-handed hit");
        // The modeled entity keeps the part id of the sub-hitbox that was hit last.
        assertEquals("b_hand", model.getLastSubHitbox());
        server.shutdown();
    }
}
