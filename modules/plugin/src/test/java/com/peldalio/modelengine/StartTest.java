/*
 * Builds a new server for each test, copies robot.bbmodel into the blueprints folder and loads
 * ModelEngine and a second plug-in, Hook, from their plugin.yml files. Hook records, at the moment
 * of ModelEngineInitializeEvent, whether the managers exist and whether they are initialized, so
 * the first test can check that managers are set before the event and initialized after it. The
 * tests then check the engine state after enabling, the packet handler on a joining player's
 * channel, and that shutting down sends an entity destroy packet to a player who saw a model.
 */
package com.peldalio.modelengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.event.ModelEngineInitializeEvent;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.commands.BaseCommand;
import com.peldalio.modelengine.nms.v1_16_R3.NMSUtil_v1_16_R3;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.StandInEntity;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ModelEngine started and stopped by the v1_16_R3 server stand-in, as the server loads it from
 * its plugin.yml.
 */
class StartTest {

    @TempDir
    File data;
    CraftServer server;
    JavaPlugin plugin;

    /** Another plug-in, loaded after ModelEngine and enabled before it (loadbefore): what it finds when the initialize event reaches it. */
    public static class Hook extends JavaPlugin implements Listener {
        /**
         * Static, so the flags outlive each server and Hook instance; each test's enable
         * overwrites them only if the event fires again.
         */
        static boolean managersSet, managersInitialized;

        @Override
        public void onEnable() {
            // Registers itself as a listener, so onInitialize runs when ModelEngine fires the
            // event.
            org.bukkit.Bukkit.getPluginManager().registerEvents(this, this);
        }

        @EventHandler
        public void onInitialize(ModelEngineInitializeEvent e) {
            managersSet = ModelEngineAPI.api.getModelManager() != null && ModelEngineAPI.api.getModelGenerator() != null;
            // isInit is checked first; only when it is false is the model registry read, and that
            // read needs getModelManager to return non-null.
            managersInitialized = ModelEngineAPI.isInit() || ModelEngineAPI.api.getModelManager().getModelRegistry() != null;
        }
    }

    @BeforeEach
    void start() throws Exception {
        // Files.copy needs the blueprints folder to exist.
        new File(data, "blueprints").mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/generator/robot.bbmodel")) {
            Files.copy(in, new File(data, "blueprints/robot.bbmodel").toPath());
        }
        server = new CraftServer("1.16.5-R0.1-SNAPSHOT");
        plugin = server.loadPlugin(data, getClass().getResource("/plugin.yml"), getClass().getClassLoader());
        server.loadPlugin(new File(data, "hook"), getClass().getResource("/start/plugin.yml"), getClass().getClassLoader());
    }

    @Test
    void enableSetsUpTheEngine() {
        // Enabling fires the initialize event, so Hook's flags are set by this call.
        server.enablePlugins();

        assertTrue(Hook.managersSet, "the managers exist when the event is fired");
        assertFalse(Hook.managersInitialized, "and are initialized only after it");
        assertTrue(ModelEngineAPI.isInit());
        assertNotNull(ModelEngineAPI.getModelBlueprint("robot"));
        // The NMS utilities chosen match the server's version.
        assertInstanceOf(NMSUtil_v1_16_R3.class, ModelEngineAPI.api.getNMSUtils());
        assertInstanceOf(BaseCommand.class, plugin.getCommand("meg").getExecutor());
        assertEquals("modelengine", ModelEngineAPI.api.getConfigManager().namespace);
        // Enabling writes a default config.yml into the data folder.
        assertTrue(new File(data, "config.yml").isFile());

        Player player = server.join("Alex");
        EmbeddedChannel channel = (EmbeddedChannel) ((StandInEntity) player).getChannel();
        // Runs the tasks queued on the embedded channel, so any pipeline change made through its
        // event loop is done before the check.
        channel.runPendingTasks();
        assertNotNull(channel.pipeline().get("model_engine_packet_handler"), "PlayerListener injects the joining player");
    }

    @Test
    void disableReleasesThePlayers() {
        server.enablePlugins();
        Player player = server.join("Alex");
        Entity zombie = server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 2, 64, 2));
        ModeledEntity modeled = ModelEngineAPI.createModeledEntity(zombie);
        modeled.addActiveModel(ModelEngineAPI.createActiveModel("robot"));
        modeled.detectPlayers();
        // Recording starts only after these ticks, so packets sent while the model is shown are
        // not in sent.
        server.tick(3);
        // Outbound writes pass handlers from the tail toward the head, so a handler added after
        // packet_printer sees each packet before it does.
        List<String> sent = new ArrayList<>();
        ((StandInEntity) player).getChannel().pipeline().addAfter("packet_printer", "recorder", new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                sent.add(msg.toString());
                // Passing the message on keeps the packet flowing to the rest of the pipeline.
                ctx.write(msg, promise);
            }
        });

        // Shutdown disables the plug-in; the packets it sends meanwhile reach the recorder above.
        server.shutdown();

        assertFalse(plugin.isEnabled());
        // sent holds each packet's string form, so the match is by the start of that string.
        assertTrue(sent.stream().anyMatch(packet -> packet.startsWith("PacketPlayOutEntityDestroy")), "the model is hidden from the player: " + sent);
    }
}
