/*
 * Redirects player attacks and clicks onto modeled entities by ray-tracing the player's aim
 * against model hitboxes instead of relying on the vanilla target. When the trace hits a modeled
 * entity, the vanilla event is cancelled and the attack or interaction is replayed on that entity
 * through the NMS utilities, with the mount handler able to veto damage. Projectile launches
 * record a timestamp in a shared map that the click and arm-swing handlers consume, so a click or
 * swing arriving within 5 ms of a launch is dropped once.
 */
package com.peldalio.modelengine.listener;

import com.gmail.nossr50.events.fake.FakeEntityDamageByEntityEvent;
import com.gmail.nossr50.events.skills.rupture.McMMOEntityDamageByRuptureEvent;
import com.peldalio.modelengine.ModelEngine;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.util.math.OrientedBoundingBox;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;

public class InteractListener implements Listener {

    /**
     * Player id to the System.currentTimeMillis() of their last projectile launch; the next click
     * or arm swing removes the entry, so each launch suppresses at most one event.
     */
    private final Map<UUID, Long> ignoreList = new ConcurrentHashMap<>();

    @EventHandler
    public void onPlayerAttack(EntityDamageByEntityEvent e) {
        // The hasMCMMO flag is tested first, so the mcMMO event types are only checked when it is
        // set; fake and rupture damage pass through untouched.
        if (ModelEngine.core.hasMCMMO && (e instanceof FakeEntityDamageByEntityEvent || e instanceof McMMOEntityDamageByRuptureEvent))
            return;
        // Damage to entities the model ticker reports as hitbox-bound keeps the normal flow.
        if (ModelEngineAPI.api.getModelManager().getModelTicker().isHitboxBound(e.getEntity().getUniqueId()))
            return;
        ModeledEntity modeledEntity = getModeledEntity(e.getEntity().getUniqueId());
        // A direct hit on a modeled entity is cancelled only when the mount handler refuses this
        // damager.
        if (modeledEntity != null) {
            if (modeledEntity.getMountHandler().cannotDamageMount(e.getDamager()))
                e.setCancelled(true);
        } else if (ModelEngineAPI.api.getConfigManager().strictRaytrace && e.getDamager() instanceof Player) {
            final Player player = (Player) e.getDamager();
            final RayTraceResult rtr = getAimedEntity(player, getPlayerRange(player));
            if (rtr == null || rtr.getHitEntity() == null) return;
            final Entity entity = rtr.getHitEntity();
            modeledEntity = getModeledEntity(entity.getUniqueId());
            // If the mount handler refuses this damager, the original hit stays uncancelled.
            if (modeledEntity == null || modeledEntity.getMountHandler().cannotDamageMount(e.getDamager())) return;
            e.setCancelled(true);
            ModelEngineAPI.api.getNMSUtils().playerAttackEntity(player, entity);
        }
    }

    /**
     * LOWEST priority runs this before other listeners, so they see the cancellation set below.
     */
    @EventHandler (priority = EventPriority.LOWEST)
    public void onPlayerClick(PlayerInteractEvent e) {
        final UUID uuid = e.getPlayer().getUniqueId();
        if (ignoreList.containsKey(uuid)) {
            final long time = System.currentTimeMillis() - ignoreList.get(uuid);
            ignoreList.remove(uuid);
            // Example: a launch at 1000 ms and a click at 1003 ms give 3, which is at most 5, so
            // the click is ignored; at 1010 ms it is handled.
            if (time <= 5) return;
        }
        // Left clicks are handled only for the main hand; an off-hand left click returns here.
        if ((e.getAction() == Action.LEFT_CLICK_AIR || e.getAction() == Action.LEFT_CLICK_BLOCK) && e.getHand() != EquipmentSlot.HAND)
            return;
        final Player player = e.getPlayer();
        final RayTraceResult rtr = getAimedEntity(player, getPlayerRange(player));
        if (rtr == null || rtr.getHitEntity() == null) return;
        final Entity entity = rtr.getHitEntity();
        final ModeledEntity modeledEntity = getModeledEntity(entity.getUniqueId());
        if (modeledEntity == null)
            return;
        // The vanilla click is cancelled as soon as a modeled entity is aimed at, even when the
        // attack below is then refused by the mount handler.
        e.setCancelled(true);
        switch (e.getAction()) {
            case LEFT_CLICK_AIR, LEFT_CLICK_BLOCK -> {
                if (modeledEntity.getMountHandler().cannotDamageMount(player)) return;
                ModelEngineAPI.api.getNMSUtils().playerAttackEntity(player, entity);
            }
            case RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK -> {
                // An off-hand right click goes through only when equipment exists, the off hand
                // holds an item and the main hand is empty; otherwise it returns with the event
                // already cancelled.
                if (e.getHand() == EquipmentSlot.OFF_HAND && (player.getEquipment() == null || player.getEquipment().getItemInOffHand().getType() == Material.AIR || player.getEquipment().getItemInMainHand().getType() != Material.AIR))
                    return;
                ModelEngineAPI.api.getNMSUtils().playerInteractEntity(player, entity, e.getHand());
            }
        }
    }

    @EventHandler
    public void onPlayerArmSwing(PlayerAnimationEvent e) {
        final Player player = e.getPlayer();
        // Arm swings are only handled in adventure mode.
        if (player.getGameMode() != GameMode.ADVENTURE) return;
        if (ignoreList.containsKey(e.getPlayer().getUniqueId())) {
            final long time = System.currentTimeMillis() - ignoreList.get(e.getPlayer().getUniqueId());
            ignoreList.remove(e.getPlayer().getUniqueId());
            if (time <= 5) return;
        }
        // A swing with no block within 5 blocks of the target trace returns here, before any
        // entity trace.
        if (player.getTargetBlockExact(5) == null) return;
        // Uses a fixed range of 3, whatever the game mode.
        final RayTraceResult rtr = getAimedEntity(player, 3);
        if (rtr == null || rtr.getHitEntity() == null) return;
        final Entity entity = rtr.getHitEntity();
        final ModeledEntity modeledEntity = getModeledEntity(entity.getUniqueId());
        if (modeledEntity == null || modeledEntity.getMountHandler().cannotDamageMount(player)) return;
        ModelEngineAPI.api.getNMSUtils().playerAttackEntity(player, entity);
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent e) {
        if (ModelEngineAPI.api.getModelManager().getModelTicker().isHitboxBound(e.getRightClicked().getUniqueId()))
            return;
        if (!ModelEngineAPI.api.getConfigManager().strictRaytrace)
            return;
        // If the clicked entity already has a model there is nothing to redirect.
        final ModeledEntity check = getModeledEntity(e.getRightClicked().getUniqueId());
        if (check != null)
            return;

        final Player player = e.getPlayer();
        // Same values as getPlayerRange: 5 in creative, 3 otherwise.
        final double range = player.getGameMode() == GameMode.CREATIVE ? 5 : 3;
        final RayTraceResult rtr = getAimedEntity(player, range);

        if (rtr == null || rtr.getHitEntity() == null) return;
        final Entity entity = rtr.getHitEntity();
        final ModeledEntity modeledEntity = getModeledEntity(entity.getUniqueId());
        if (modeledEntity == null)
            return;

        e.setCancelled(true);
        ModelEngineAPI.api.getNMSUtils().playerInteractEntity(player, entity, e.getHand());
    }

    /**
     * Records the launch time early, at LOWEST priority, for the ignore check in the click and
     * swing handlers.
     */
    @EventHandler (priority = EventPriority.LOWEST)
    public void onProjectileLaunch(ProjectileLaunchEvent e) {
        final ProjectileSource ps = e.getEntity().getShooter();
        if (!(ps instanceof Player)) return;
        final Player player = (Player) ps;
        ignoreList.put(player.getUniqueId(), System.currentTimeMillis());
    }

    private double getPlayerRange(Player player) {
        return player.getGameMode() == GameMode.CREATIVE ? 5 : 3;
    }

    private ModeledEntity getModeledEntity(UUID uuid) {
        return ModelEngineAPI.getModeledEntity(uuid);
    }

    private RayTraceResult getAimedEntity(Player player, double range) {
        // Traces from the eyes along the facing direction, never stopping at fluids, and considers
        // only modeled entities whose base entity is not the player, so a player carrying a model
        // cannot target themselves.
        return OrientedBoundingBox.rayTrace(player.getEyeLocation(), player.getLocation().getDirection(),
            range, FluidCollisionMode.NEVER, true, 1 / 16D,
            ent -> {
                final ModeledEntity entity = ModelEngineAPI.getModeledEntity(ent.getUniqueId());
                return entity != null && !entity.getEntity().getUniqueId().equals(player.getUniqueId());
            });
    }
}
