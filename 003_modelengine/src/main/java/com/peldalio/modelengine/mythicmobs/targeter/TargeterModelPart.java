/*
 * Location targeter that returns the world positions of named parts in the caster's models, each
 * one optionally shifted by an x, y, z offset. getLocations resolves the placeholders for the
 * cast, parses the offset mode, and picks either one named model or all active models. The private
 * helper then matches parts by id and adds each part's position, offset according to the mode.
 */
package com.peldalio.modelengine.mythicmobs.targeter;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.util.math.Offset;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.adapters.AbstractLocation;
import io.lumine.xikage.mythicmobs.adapters.bukkit.BukkitAdapter;
import io.lumine.xikage.mythicmobs.io.MythicLineConfig;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderDouble;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;
import io.lumine.xikage.mythicmobs.skills.targeters.ILocationSelector;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class TargeterModelPart extends ILocationSelector {
    private final PlaceholderString modelId;
    private final PlaceholderString partId;
    private final PlaceholderString offset;
    private final PlaceholderDouble x;
    private final PlaceholderDouble y;
    private final PlaceholderDouble z;
    private final boolean exactMatch;

    public TargeterModelPart(MythicLineConfig mlc) {
        super(mlc);

        modelId = mlc.getPlaceholderString(new String[] { "m", "mid", "model", "modelid" }, null);
        partId = mlc.getPlaceholderString(new String[] { "p", "pid", "part", "partid" }, null);
        // Offset mode name, LOCAL by default; getLocations treats an unknown name as LOCAL.
        offset = mlc.getPlaceholderString(new String[] { "o", "off", "offset" }, "LOCAL");
        x = mlc.getPlaceholderDouble("x", 0);
        y = mlc.getPlaceholderDouble("y", 0);
        z = mlc.getPlaceholderDouble("z", 0);
        // Passed to getPartEntities as its match flag; true by default.
        exactMatch = mlc.getBoolean(new String[] { "em", "exact", "match", "exactmatch" }, true);
    }

    @Override
    public Collection<AbstractLocation> getLocations(SkillMetadata data) {
        Collection<AbstractLocation> locations = new HashSet<>();
        AbstractEntity caster = data.getCaster().getEntity();
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(caster.getUniqueId());
        String modelId = this.modelId == null ? null : this.modelId.get(data);
        // Only the part id is lowercased; the model id is used exactly as written.
        String partId = this.partId == null ? null : this.partId.get(data).toLowerCase();
        String o = this.offset == null ? "LOCAL" : this.offset.get(data);

        OffsetMode offset;
        try {
            // Locale.ENGLISH keeps the upper-casing independent of the server locale, so "local"
            // still maps to LOCAL on locales with other case rules. Any name that is not an enum
            // constant falls back to LOCAL.
            offset = OffsetMode.valueOf(o.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException ignored) {
            offset = OffsetMode.LOCAL;
        }

        // Without a modeled caster or a part id there is nothing to search, so the result is an
        // empty set.
        if (modeledEntity == null || partId == null)
            return locations;

        // With no model id, every active model is searched; a named model that is not active
        // yields an empty set.
        if (modelId == null) {
            for (ActiveModel currentModel : modeledEntity.getAllActiveModel().values())
                getLocations(locations, currentModel, partId, offset, data);
        } else {
            ActiveModel currentModel = modeledEntity.getActiveModel(modelId);
            if (currentModel == null)
                return locations;

            getLocations(locations, currentModel, partId, offset, data);
        }

        return locations;
    }

    private void getLocations(Collection<AbstractLocation> locations, ActiveModel currentModel, String partId, OffsetMode offset, SkillMetadata data) {
        double x = this.x == null ? 0 : this.x.get(data);
        double y = this.y == null ? 0 : this.y.get(data);
        double z = this.z == null ? 0 : this.z.get(data);

        // When all three offsets are zero, the first branch adds each part's position as is and
        // skips the mode switch entirely.
        boolean isZero = x == 0 && y == 0 && z == 0;
        List<PartEntity> partEntities = currentModel.getPartEntities(partId, exactMatch);
        if (partEntities == null || partEntities.isEmpty())
            return;

        if (isZero) {
            for (PartEntity part : partEntities) {
                Location wLoc = part.getWorldPosition();
                // A part whose world position is null is skipped in both branches.
                if (wLoc == null)
                    continue;

                locations.add(BukkitAdapter.adapt(wLoc));
            }
        } else {
            for (PartEntity part : partEntities) {
                Location wLoc = part.getWorldPosition();
                if (wLoc == null)
                    continue;

                // Head parts use the model's head angle and all other parts use its body angle;
                // only LOCAL and MODEL use this yaw.
                double yaw = part.isHead() ? currentModel.getHeadAngle() : currentModel.getBodyAngle();

                // LOCAL rotates the offset by the part's global rotation and then by the yaw,
                // MODEL rotates it by the yaw only, and GLOBAL adds it on world axes; for example,
                // GLOBAL with y=2 moves a part at (10,64,5) to (10,66,5).
                switch (offset) {
                    case LOCAL -> wLoc.add(Offset.rotateYaw(Offset.getRelativeLocation(part.getGlobalRotation(), x, y, z), yaw));
                    case MODEL -> wLoc.add(Offset.rotateYaw(new Vector(x, y, z), yaw));
                    case GLOBAL -> wLoc.add(x, y, z);
                }

                locations.add(BukkitAdapter.adapt(wLoc));
            }
        }
    }

    public enum OffsetMode {
        LOCAL, MODEL, GLOBAL
    }
}
