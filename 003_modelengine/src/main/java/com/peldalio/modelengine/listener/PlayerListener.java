/*
 * Keeps players registered as viewers of models and handles side effects of joining, leaving,
 * changing world, dismounting and dropping items. On join the player is injected into the NMS
 * utilities and added to models; on quit those steps are undone in reverse. When the detection
 * range is zero or less, every model tracked by the ticker is affected; otherwise only models of
 * entities in a box around the player.
 */
package com.peldalio.modelengine.listener;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.model.MEModeledPlayer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffectType;
import org.spigotmc.event.entity.EntityDismountEvent;

public class PlayerListener implements Listener {
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        ModelEngineAPI.api.getNMSUtils().injectPlayer(e.getPlayer());

        double range = ModelEngineAPI.api.getConfigManager().detectionRange;
        // Example: a range of 32 gives a 64-block box centred on the player; restoreModeledEntity
        // returning null marks an entity without a model, which is skipped.
        if (range <= 0) {
            for (ModeledEntity model : ModelEngineAPI.api.getModelManager().getModelTicker().getAllModeledEntities().values())
                model.addPlayer(e.getPlayer());
        } else {
            for (Entity entity : e.getPlayer().getNearbyEntities(range, range, range)) {
                ModeledEntity model = ModelEngineAPI.api.getModelManager().restoreModeledEntity(entity);
                if (model == null)
                    continue;
                model.addPlayer(e.getPlayer());
            }
        }
    }

    @EventHandler
    public void onPlayerLeave(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        // If the leaving player carries a model, invisibility is removed from their entity.
        ModeledEntity me = ModelEngineAPI.getModeledEntity(player.getUniqueId());
        if (me != null) {
            me.getEntity().removePotionEffect(PotionEffectType.INVISIBILITY);
        }

        ModelEngineAPI.api.getNMSUtils().removePlayer(player);

        double range = ModelEngineAPI.api.getConfigManager().detectionRange;
        // Mirrors the join logic so the player is removed from the same set of models.
        if (range <= 0) {
            for (ModeledEntity model : ModelEngineAPI.api.getModelManager().getModelTicker().getAllModeledEntities().values())
                model.removePlayer(e.getPlayer());
        } else {
            for (Entity entity : e.getPlayer().getNearbyEntities(range, range, range)) {
                ModeledEntity model = ModelEngineAPI.api.getModelManager().restoreModeledEntity(entity);
                if (model == null)
                    continue;
                model.removePlayer(e.getPlayer());
            }
        }
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent e) {
        Player player = e.getPlayer();
        ModeledEntity me = ModelEngineAPI.getModeledEntity(player.getUniqueId());
        // Only a player's own modeled form is handled; after a world change it is shown to the
        // player again when self-viewing is enabled.
        if (!(me instanceof MEModeledPlayer))
            return;

        if (((MEModeledPlayer) me).canViewSelf())
            me.addPlayer(player);
    }

    @EventHandler
    public void onLeaveMount(EntityDismountEvent e) {
        // Dismounting turns collision back on for players.
        if (e.getEntity() instanceof Player)
            ((Player) e.getEntity()).setCollidable(true);
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent e) {
        // Dropping an item plays a main-hand arm swing through the NMS utilities.
        ModelEngineAPI.api.getNMSUtils().playerSwingArm(e.getPlayer(), EquipmentSlot.HAND);
    }
}
