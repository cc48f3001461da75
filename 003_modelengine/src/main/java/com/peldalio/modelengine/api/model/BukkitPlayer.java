/*
 * Specializes BukkitEntity for players. Spawn and despawn use the player-specific NMS packet
 * calls. When isDead or isOnline finds the player dead or offline, the current location is frozen
 * in deathLocation, and getLocation returns that frozen location from then on.
 */
package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.ModelEngineAPI;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class BukkitPlayer extends BukkitEntity {

    private final Player player;
    /**
     * Null until isDead or isOnline first sees the player dead or offline. Nothing in this class
     * sets it back to null.
     */
    private Location deathLocation;

    public BukkitPlayer(Player player) {
        super(player);
        this.player = player;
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
    public boolean isDead() {
        if(super.isDead()) {
            // Once deathLocation is set, getLocation returns it, so later checks copy the same
            // frozen location rather than the player's new one.
            deathLocation = getLocation().clone();
            return true;
        }
        return false;
    }

    @Override
    public Location getLocation() {
        return deathLocation == null ? super.getLocation() : deathLocation;
    }

    public boolean isOnline() {
        if(!player.isOnline()) {
            deathLocation = getLocation().clone();
            return false;
        }
        return true;
    }
}
