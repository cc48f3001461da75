/*
 * Specializes BukkitEntity for players: it sends player-specific spawn and despawn packets and
 * never persists model info. Calling isDead or isOnline has a side effect: once death or
 * disconnection is seen, it records deathLocation. From then on getLocation returns that fixed
 * location instead of the live one. No code in this class resets deathLocation.
 */
package com.peldalio.modelengine.api.model.base;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class BukkitPlayer extends BukkitEntity {

    private final Player player;
    private Location deathLocation;

    public BukkitPlayer(Player entity) {
        super(entity);
        this.player = entity;
    }

    @Override
    public void sendDespawnPacket(ModeledEntity modeledEntity) {
        ModelEngineAPI.api.getNMSUtils().sendPlayerDespawnPacket(modeledEntity);
    }

    @Override
    public void sendSpawnPacket(ModeledEntity modeledEntity) {
        ModelEngineAPI.api.getNMSUtils().sendPlayerSpawnPacket(modeledEntity);
    }

    @Override
    public void saveModelInfo(ModeledEntity model) {
        // Model info is not persisted for players
    }

    @Override
    public EntityData loadModelInfo() {
        return null;
    }

    @Override
    public boolean isDead() {
        if(super.isDead()) {
            // If a location was already recorded, getLocation returns it, so this re-clones the
            // stored copy instead of reading the live position.
            deathLocation = getLocation().clone();
            return true;
        }

        return false;
    }

    @Override
    public Location getLocation() {
        // Returns the stored object itself rather than a copy, so a caller that changes it alters
        // the recorded location.
        return deathLocation == null ? super.getLocation() : deathLocation;
    }

    public boolean isOnline() {
        if(!player.isOnline()) {
            deathLocation = getLocation().clone();
            return false;
        }

        return true;
    }

    public Player getPlayer() {
        return player;
    }
}
