/*
 * Every tick, off the main thread, casts a ray from each online player's eyes and tells the fake
 * hitbox which entity that player is looking at. The relay is set to the hit entity's id only when
 * the model ticker knows that entity as a modeled entity or a sub-hitbox. A miss, any other
 * entity, or spectator mode clears the relay with null.
 */
package com.peldalio.modelengine.api.model.mananger;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.FakeHitbox;
import com.peldalio.modelengine.api.nms.world.WorldHandler;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;

public class InteractionTicker extends BukkitRunnable {

    private final ModelEngineAPI api;
    private final WorldHandler worldHandler;
    private final ModelTicker modelTicker;
    private final FakeHitbox fakeHitbox;

    public InteractionTicker(ModelEngineAPI api) {
        this.api = api;
        this.worldHandler = api.getNms().getWorldHandler();
        this.modelTicker = ModelEngineAPI.getModelTicker();
        this.fakeHitbox = ModelEngineAPI.getEntityHandler().getFakeHitbox();
    }

    public void start() {
        // Starts with no delay and repeats every tick on an asynchronous thread.
        runTaskTimerAsynchronously(api, 0, 1);
    }

    @Override
    public void run() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Reach is 3 blocks by default and 5 in creative; a spectator skips the trace, and
            // continue inside the arrow case moves on to the next player.
            double range = 3d;
            switch (player.getGameMode()) {
                case SPECTATOR -> {
                    fakeHitbox.setRelay(player, null);
                    continue;
                }
                case CREATIVE -> range = 5d;
            }

            Location eye = player.getEyeLocation();
            // Fluids are never counted as hits.
            RayTraceResult result = worldHandler.asyncRayTrace(eye, eye.getDirection(), range, FluidCollisionMode.NEVER, false,
                    0.0, entity -> {
                        // Skip sub-hitboxes whose relayed entity is the player itself
                        SubHitbox subHitbox = modelTicker.getSubHitboxBone(entity.getUniqueId());
                        if (subHitbox != null && subHitbox.getSubHitboxEntity().getRelayed().getEntityId() == player.getEntityId())
                            return false;
                        // The player's own entity is never a hit candidate.
                        return entity != player;
                    });
            if (result == null) {
                fakeHitbox.setRelay(player, null);
                continue;
            }
            Entity hitEntity = result.getHitEntity();
            if (hitEntity == null) {
                fakeHitbox.setRelay(player, null);
                continue;
            }
            fakeHitbox.setRelay(player, modelTicker.isModeledEntityOrSubHitbox(hitEntity.getUniqueId()) ? hitEntity.getEntityId() : null);
        }
    }
}
