/*
 * Chooses which modeled entity a command sender is working on and stores it in a shared map that
 * other subcommands read. The target comes from a UUID argument or, for a player with no argument,
 * from a 32-block ray trace along the player's view. Any lookup that yields nothing removes the
 * sender's entry.
 */
package com.peldalio.modelengine.command.sub;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.command.AbstractCommand;
import com.peldalio.modelengine.api.model.ModeledEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.jetbrains.annotations.Nullable;

public class SelectCommand extends AbstractCommand {

    /**
     * Keyed by the sender object; an entry remains until that sender runs select again and nothing
     * is found.
     */
    public static final Map<CommandSender, ModeledEntity> SELECTED = Maps.newConcurrentMap();

    public SelectCommand(AbstractCommand parent) {
        super(parent);
    }

    /**
     * An explicit UUID argument takes precedence over looking at an entity. A malformed UUID is
     * reported to the sender and clears the selection. A non-player sender with no arguments always
     * clears its selection.
     */
    @Override
    public boolean onCommand(CommandSender sender, String[] args) {
        ModeledEntity modeledEntity = null;
        if (args.length >= 1) {
            try {
                modeledEntity = ModelEngineAPI.getModelTicker().getModeledEntity(UUID.fromString(args[0]));
            } catch (IllegalArgumentException e) {
                sender.sendMessage("Invalid UUID: " + args[0]);
            }
        } else if (sender instanceof Player player)
            modeledEntity = getTargetedModeledEntity(player);
        if (modeledEntity == null) {
            SELECTED.remove(sender);
        } else {
            SELECTED.put(sender, modeledEntity);
        }

        // Returns true even after an invalid UUID, so the explicit message is the only feedback in
        // that case.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, String[] args) {
        List<String> tabs = new ArrayList<>();

        // Offers every modeled entity UUID without filtering by what the sender has already typed.
        for (UUID uuid : ModelEngineAPI.getModelTicker().getAllModeledEntityUUID())
            tabs.add(uuid.toString());
        return tabs;
    }

    @Override
    public String getPermissionNode() {
        return "modelengine.command.select";
    }

    @Override
    public boolean isConsoleFriendly() {
        return true;
    }

    @Override
    public String[] getAliases() {
        return new String[] { "sel" };
    }

    @Override
    public String getName() {
        return "select";
    }

    @Nullable
    private static ModeledEntity getTargetedModeledEntity(Player player) {
        Location eye = player.getEyeLocation();
        // Filtering on modeled-entity UUIDs makes the trace pass through ordinary entities in
        // front of the target.
        RayTraceResult result = player.getWorld().rayTraceEntities(eye, eye.getDirection(), 32, entity -> ModelEngineAPI.isModeledEntity(entity.getUniqueId()));
        if (result == null)
            return null;

        Entity entity = result.getHitEntity();
        if (entity == null)
            return null;

        // The filter above already checked membership, so this lookup resolves the hit entity to
        // its ModeledEntity.
        return ModelEngineAPI.getModeledEntity(entity.getUniqueId());
    }
}
