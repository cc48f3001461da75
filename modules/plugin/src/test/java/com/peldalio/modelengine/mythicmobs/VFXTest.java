/*
 * Enables ModelEngine and MythicMobs on a 1.18.1 server and gives a zombie the saddle model with
 * an mm cast. It then records the class names of the packets written to a joined player while a
 * vfx skill is cast. It checks that the VFX registered for the zombie uses the blueprint's body
 * bone and that spawn and mount packets reached the player.
 */
package com.peldalio.modelengine.mythicmobs;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldalio.modelengine.api.ModelEngineAPI;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.StandInEntity;
import org.bukkit.craftbukkit.v1_18_R1.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A VFX cast through the MythicMobs stand-in's {@code mm} command, with the plug-in on the v1_18_R1 server stand-in. */
class VFXTest {

    @TempDir
    File data;

    @Test
    void vfxBuildsTheStandAndShowsItToAPlayer() throws Exception {
        File engine = new File(data, "ModelEngine");
        new File(engine, "cache").mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/mythicmobs/saddle.model")) {
            Files.copy(in, new File(engine, "cache/saddle.model").toPath());
        }
        CraftServer server = new CraftServer("1.18.1-R0.1-SNAPSHOT");
        server.loadPlugin(engine, MythicMobsTest.pluginYml("ModelEngine"), getClass().getClassLoader());
        server.loadPlugin(new File(data, "MythicMobs"), MythicMobsTest.pluginYml("MythicMobs"), getClass().getClassLoader());
        server.enablePlugins();
        StandInEntity steve = (StandInEntity) server.join("steve");
        Entity zombie = server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 0, 64, 2));
        server.tick(1);
        server.dispatchCommand(MythicMobsTest.console, "mm cast " + zombie.getUniqueId() + " model{mid=saddle}");
        List<String> sent = new ArrayList<>();
        // addAfter throws NoSuchElementException if the pipeline has no packet_printer handler.
        // The recorder is added only after the model cast, so that cast's packets are not counted.
        steve.getChannel().pipeline().addAfter("packet_printer", "recorder", new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                sent.add(msg.getClass().getSimpleName());
                // Passing the message on keeps the write moving down the pipeline; without it the
                // packet would stop here and its promise would never complete.
                ctx.write(msg, promise);
            }
        });

        server.dispatchCommand(MythicMobsTest.console, "mm cast " + zombie.getUniqueId() + " vfx{m=saddle;p=body}");

        // assertSame requires the very bone object from the registered blueprint, not an equal
        // copy.
        assertSame(ModelEngineAPI.getModelBlueprint("saddle").getBone("body"), ModelEngineAPI.api.getModelManager().getVFX(zombie.getUniqueId()).getModel());
        assertTrue(sent.containsAll(List.of("PacketPlayOutSpawnEntityLiving", "PacketPlayOutSpawnEntity", "PacketPlayOutMount")), "the stand on its cloud, shown to steve: " + sent);
        server.shutdown();
    }
}
