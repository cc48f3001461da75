/*
 * Wraps the server's entity tracker for a zombie through NMSUtil_v1_18_R1 and checks that the
 * RangeManager's player list follows the tracker after a tick, after a smaller render distance and
 * after direct add and remove. An entity id with no tracker gives a DefaultRangeManager instead.
 */
package com.peldalio.modelengine.nms.v1_18_R1.packet.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldalio.modelengine.api.nms.DefaultRangeManager;
import com.peldalio.modelengine.api.nms.WrapperRangeManager;
import com.peldalio.modelengine.nms.v1_18_R1.NMSUtil_v1_18_R1;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R1.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class RangeManagerTest {

    @Test
    void tracksThePlayersTheServerTrackerShowsTheEntityTo() {
        CraftServer server = new CraftServer("1.18.1-R0.1-SNAPSHOT");
        Player alice = server.join("alice");
        Entity zombie = server.spawn(EntityType.ZOMBIE, new Location(server.getWorld(), 5, 0, 0));
        NMSUtil_v1_18_R1 nms = new NMSUtil_v1_18_R1();

        WrapperRangeManager range = nms.wrapRangeManager(server.getWorld(), zombie.getEntityId());
        assertInstanceOf(RangeManager.class, range);
        // -1 matches no spawned entity, so the fallback type is returned.
        assertInstanceOf(DefaultRangeManager.class, nms.wrapRangeManager(server.getWorld(), -1));

        // The player is listed only after the server has ticked once.
        server.tick(1);
        assertEquals(List.of(alice), range.getPlayerInRange());

        range.setRenderDistance(2);
        // With distance 2 the next tick drops the player from the tracked set.
        server.tick(1);
        assertTrue(range.getPlayerInRange().isEmpty());

        // add and remove change the tracked set directly, so the list changes without a tick in
        // between.
        range.addPlayer(alice);
        assertEquals(List.of(alice), range.getPlayerInRange());
        range.removePlayer(alice);
        assertTrue(range.getPlayerInRange().isEmpty());
    }
}
