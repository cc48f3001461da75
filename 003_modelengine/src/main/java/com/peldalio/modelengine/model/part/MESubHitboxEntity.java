/*
 * Gives a model part its own hitbox that follows the part. initialize creates the hitbox at the
 * entity location plus the part's relative offset, passing this part in, and registers the hitbox
 * id with the model ticker and the modeled entity. Each updatePart moves the hitbox to the part's
 * world position, adding the rotation only for an oriented box. Hurt and interact events mark this
 * part as the entity's last sub-hitbox. hitbox is assigned only in initialize, so updatePart and
 * clearModel need initialize to have run first.
 */
package com.peldalio.modelengine.model.part;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.armorstand.IHitbox;
import com.peldalio.modelengine.api.model.armorstand.IHitboxActionListener;

import org.bukkit.Location;

public class MESubHitboxEntity extends MEBasePartEntity implements IHitboxActionListener {

    protected final float width;
    protected final float height;
    protected final float depth;
    protected IHitbox hitbox;
    protected boolean isOBB = true;

    /**
     * Builds a box without orientation: depth equals width, and isOBB is cleared after the
     * delegated constructor because the field starts out true.
     */
    public MESubHitboxEntity(BlueprintBone bone, float width, float height) {
        this(bone, width, height, width);
        isOBB = false;
    }

    public MESubHitboxEntity(BlueprintBone bone, float width, float height, float depth) {
        super(bone);
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    @Override
    public void initialize() {
        super.initialize();
        Location loc = entity.getEntity().getLocation();
        hitbox = ModelEngineAPI.api.getNMSUtils().createSubHitbox(loc.add(globalPosition), this, this, width, height, depth);
        ModelEngineAPI.api.getModelManager().getModelTicker().registerSubHitbox(hitbox.getUniqueID(), model.getModeledEntity());
        model.getModeledEntity().registerSubHitbox(hitbox.getUniqueID());
    }

    @Override
    public void updatePart() {
        super.updatePart();
        if (isOBB)
            hitbox.setPosition(worldPosition, worldRotation);
        else
            hitbox.setPosition(worldPosition);
    }

    @Override
    public void clearModel() {
        ModelEngineAPI.api.getModelManager().getModelTicker().unregisterSubHitbox(hitbox.getUniqueID());
        super.clearModel();
    }

    @Override
    public void onHurt() {
        defaultTrigger();
    }

    @Override
    public void onInteract() {
        defaultTrigger();
    }

    public IHitbox getHitbox() {
        return hitbox;
    }

    protected void defaultTrigger() {
        model.getModeledEntity().setLastSubHitbox(partId);
    }
}
