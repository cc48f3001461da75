/*
 * Records, per command sender, which modeled entity the state subcommands act on. The target comes
 * from the first argument (self for a player, or an entity UUID) or, with no argument, from the
 * entity the player is looking at. A lookup that finds nothing drops the sender's entry, and
 * StateCommand reads SELECTED to find its target.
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
     * Shared selection keyed by sender and read by the state subcommands; it is a concurrent map,
     * so callers need no extra locking.
     */
    public static final Map<CommandSender, ModeledEntity> SELECTED = Maps.newConcurrentMap();

    public SelectCommand(AbstractCommand parent) {
        super(parent);
    }

    @Override
    public boolean onCommand(final CommandSender sender, final String[] args) {
        final ModeledEntity modeledEntity;
        if (args.length >= 1) {
            final String arg = args[0];
            // self only counts when a player sends it; from the console it falls through to the
            // UUID parse, which fails and clears the selection.
            if ("self".equalsIgnoreCase(arg) && sender instanceof final Player player) {
                modeledEntity = ModelEngineAPI.getModelTicker().getModeledEntity(player.getUniqueId());
            } else {
                // A string that is not a UUID finds nothing, so the previous selection is
                // cleared.
                UUID uuid;
                try {
                    uuid = UUID.fromString(arg);
                } catch (IllegalArgumentException e) {
                    uuid = null;
                }
                modeledEntity = uuid == null ? null : ModelEngineAPI.getModelTicker().getModeledEntity(uuid);
            }
        } else {
            if (sender instanceof final Player player) {
                modeledEntity = getTargetedModeledEntity(player);
            } else {
                // The console has nothing to aim at, so with no argument its selection is cleared.
                modeledEntity = null;
            }
        }

        // A miss removes the entry rather than storing null, so get on SELECTED returns null for a
        // sender with no selection.
        if (modeledEntity == null) {
            SELECTED.remove(sender);
        } else {
            SELECTED.put(sender, modeledEntity);
        }

        // Returns true on every path, including when the selection was cleared.
        return true;
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final String[] args) {
        final List<String> tabs = new ArrayList<>();
        // Offers every modeled entity UUID whatever has been typed so far; self is not suggested.
        for (final UUID uuid : ModelEngineAPI.getModelTicker().getAllModeledEntityUUID()) {
            tabs.add(uuid.toString());
        }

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

    /**
     * Casts a ray up to 32 blocks from the eye along the look direction, considering only entities
     * registered as modeled, and returns the modeled entity for the hit, or null when nothing is
     * hit.
     */
    @Nullable
    private static ModeledEntity getTargetedModeledEntity(final Player player) {
        final Location eye = player.getEyeLocation();
        final RayTraceResult result = player.getWorld().rayTraceEntities(eye, eye.getDirection(), 32, candidate -> ModelEngineAPI.isModeledEntity(candidate.getUniqueId()));
        if (result == null) return null;

        final Entity entity = result.getHitEntity();
        if (entity == null) return null;

        return ModelEngineAPI.getModeledEntity(entity.getUniqueId());
    }
}
