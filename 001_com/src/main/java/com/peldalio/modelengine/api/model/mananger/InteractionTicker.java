/*
 * Runs every tick off the main thread to find which entity each online player is looking at, by
 * ray tracing from the eye, and records it as the player's target id. Hits on modeled entities or
 * sub hitboxes are stored, and anything else clears the entry. A sub hitbox hit also switches the
 * dynamic hitbox to active for that player. A second map, filled and read from outside, links
 * entity ids to UUIDs for model relays.
 */
package com.peldalio.modelengine.api.model.mananger;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.hitbox.DynamicHitbox;
import com.peldalio.modelengine.api.nms.world.WorldHandler;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.jetbrains.annotations.Nullable;

public class InteractionTicker extends BukkitRunnable {

    private final ModelEngineAPI api;
    private final WorldHandler worldHandler;
    private final ModelTicker modelTicker;

    /**
     * Links an entity id to a model UUID; only the set, remove and get methods below touch it.
     */
    private final Map<Integer, UUID> modelRelay = Maps.newConcurrentMap();
    private final DynamicHitbox dynamicHitbox;

    /**
     * Maps a player's entity id to the entity id of the modeled entity or sub hitbox the player is
     * targeting.
     */
    private final Map<Integer, Integer> playerRelay = Maps.newConcurrentMap();

    public InteractionTicker(ModelEngineAPI api) {
        this.api = api;
        this.worldHandler = api.getNms().getWorldHandler();
        this.modelTicker = ModelEngineAPI.getModelTicker();
        this.dynamicHitbox = ModelEngineAPI.getEntityHandler().getDynamicHitbox();
    }

    public void start() {
        // No delay and a period of one tick, so the scan repeats every server tick.
        runTaskTimerAsynchronously(api, 0, 1);
    }

    @Override
    public void run() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Reach is 3 blocks, or 5 in creative, while spectators clear their target and skip
            // the trace.
            double range = 3d;
            switch (player.getGameMode()) {
                case SPECTATOR -> {
                    setRelay(player, null);
                    dynamicHitbox.updateInactive(player);
                    continue;
                }
                case CREATIVE -> range = 5d;
            }

            Location eye = player.getEyeLocation();
            RayTraceResult result = worldHandler.asyncRayTrace(eye, eye.getDirection(), range, FluidCollisionMode.NEVER,
                    false, 0, entity -> {
                        SubHitbox subHitbox = modelTicker.getSubHitboxBone(entity.getUniqueId());
                        if (subHitbox == null)
                            return entity != player;
                        else if (!subHitbox.isOBB())
                            return false;
                        else if (subHitbox.getSubHitboxEntity().getRelayed().getEntityId() == player.getEntityId())
                            return false;
                        return entity != player;
                    });
            if (result == null) {
                setRelay(player, null);
                dynamicHitbox.updateInactive(player);
                continue;
            }

            Entity hitEntity = result.getHitEntity();
            if (hitEntity == null) {
                setRelay(player, null);
                dynamicHitbox.updateInactive(player);
                continue;
            }

            // A hit entity that is neither modeled nor a sub hitbox gives null, which clears the
            // target.
            Integer id = modelTicker.isModeledEntityOrSubHitbox(hitEntity.getUniqueId()) ?
                    hitEntity.getEntityId() : null;
            setRelay(player, id);
            if (modelTicker.isSubHitbox(hitEntity.getUniqueId())) {
                dynamicHitbox.updateActive(player, result);
            } else {
                dynamicHitbox.updateInactive(player);
            }
        }
    }

    public void setRelay(Player player, @Nullable Integer relayedId) {
        int playerId = player.getEntityId();
        // A null id removes the entry. Otherwise the map is written only when the stored id
        // differs, so a stored 12 with a new 12 is left as is.
        boolean hasTarget = playerRelay.containsKey(player.getEntityId());

        if (relayedId == null) {
            if (hasTarget)
                playerRelay.remove(playerId);
        } else {
            if (!hasTarget || !playerRelay.get(playerId).equals(relayedId)) {
                playerRelay.put(playerId, relayedId);
            }
        }
    }

    public Integer getRelayedId(int id) {
        return playerRelay.get(id);
    }

    public void setModelRelay(int id, UUID uuid) {
        modelRelay.put(id, uuid);
    }

    public void removeModelRelay(int id) {
        modelRelay.remove(id);
    }

    public UUID getModelRelay(int id) {
        return modelRelay.get(id);
    }
}
