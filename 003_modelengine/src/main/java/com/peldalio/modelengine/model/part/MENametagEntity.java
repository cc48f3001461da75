/*
 * A part that shows a name above the model through a name tag armor stand. It follows the bone
 * like the mount part and keeps the name source, so updateCustomName() can push its current text
 * again.
 */
package com.peldalio.modelengine.model.part;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.armorstand.INameTag;
import com.peldalio.modelengine.api.model.armorstand.WrapperArmorStand;
import com.peldalio.modelengine.api.model.nametag.GenericNametagString;
import com.peldalio.modelengine.api.model.nametag.NametagPart;
import com.peldalio.modelengine.api.model.nametag.NametagString;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class MENametagEntity extends MEBasePartEntity implements NametagPart {

    private INameTag nameTag;
    private WrapperArmorStand stand;
    private NametagString name;
    private boolean visible;

    public MENametagEntity(BlueprintBone bone) {
        super(bone);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Spawned at the entity's location plus the rest offset; nameTag and stand are one object
        // seen through two interfaces.
        nameTag = ModelEngineAPI.api.getNMSUtils().createNameTagArmorStand(
                entity.getEntity().getLocation().add(defaultPosition),
                this, model.getAnimationMode()
        );
        stand = (WrapperArmorStand) nameTag;
    }

    @Override
    public void clearModel() {
        stand.despawn(null);
    }

    @Override
    public void showModel(Player player) {
        stand.spawn(player);
    }

    @Override
    public void hideModel(Player player) {
        stand.despawn(player);
    }

    @Override
    public void updatePart() {
        super.updatePart();
        // The stand receives the cloned full pose, while worldPosition is left with the body yaw
        // and zero pitch for children to read.
        Location loc = worldPosition.clone();
        worldPosition.setYaw((float) Math.toDegrees(model.getBodyAngle()));
        worldPosition.setPitch(0);
        stand.setPosition(loc);
    }

    @Override
    public void setCustomName(String name) {
        // Wraps the plain text in a GenericNametagString and goes through the other overload.
        this.setCustomName(new GenericNametagString(name));
    }

    @Override
    public void setCustomName(NametagString name) {
        this.name = name;
        updateCustomName();
    }

    @Override
    public void setCustomNameVisible(boolean flag, boolean temp) {
        // A temporary change alters only what the stand shows; isCustomNameVisible() keeps
        // reporting the last non-temporary setting.
        if (!temp)
            this.visible = flag;
        nameTag.setCustomNameVisible(flag);
    }

    @Override
    public void updateCustomName() {
        // Does nothing until a name has been set; getCustomName() likewise returns "" until then.
        if (name == null)
            return;
        nameTag.setCustomName(name.get());
    }

    @Override
    public String getCustomName() {
        return name == null ? "" : name.get();
    }

    @Override
    public boolean isCustomNameVisible() {
        return visible;
    }
}
