/*
 * A do-nothing base for part entities: every lifecycle, setter and display method has an empty
 * body, and every getter answers null, zero or false. The small flag is the one exception, since
 * setSmall stores it and isSmall returns it. A subclass overrides only the methods its part needs,
 * and calls to the rest do nothing instead of failing, so callers reading getters through this
 * base must cope with null results.
 */
package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;

import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public abstract class AbstractPartEntity implements PartEntity {

    /**
     * This is the only state kept here. It is protected so subclasses can read it directly, and it
     * stays false until setSmall is called.
     */
    protected boolean isSmall = false;

    @Override
    public void initialize() { }

    @Override
    public void tick(List<? extends StateProperty> states) { }

    @Override
    public void setCustomId(String id) { }

    @Override
    public void setGlobalPosition(Vector pos) { }

    @Override
    public void setGlobalRotation(EulerAngle rot) { }

    @Override
    public void setLocalPosition(Vector pos) { }

    @Override
    public void setLocalRotation(EulerAngle rot) { }

    @Override
    public void setFrame(Vector pos, EulerAngle rot) { }

    @Override
    public void updatePart() { }

    /**
     * Empty here, so a subclass that does not override it builds no part entities from the
     * blueprint and bone map.
     */
    @Override
    public void generatePartEntities(ModelBlueprint blueprint, ActiveModel activeModel, Map<String, BlueprintBone> skeleton) { }

    @Override
    public void clearModel() { }

    @Override
    public void setColor(Color color) { }

    @Override
    public void setDefaultColor(Color color) { }

    @Override
    public void setEnchant(boolean enchanted) { }

    @Override
    public void setDataId(int dataId) { }

    @Override
    public void updateDataId(int dataId) { }

    @Override
    public void setItemVisibility(boolean visible) { }

    /**
     * Showing and hiding do nothing here, and isVisible below stays false either way unless a
     * subclass overrides them.
     */
    @Override
    public void showModel(Player player) { }

    @Override
    public void hideModel(Player player) { }

    @Override
    public void petrify() { }

    /**
     * Children are not stored here, so getChild and getParent below return null whatever is added
     * or removed.
     */
    @Override
    public void addChild(PartEntity part) { }

    @Override
    public void removeChild(PartEntity part) { }

    @Override
    public void setSmall(boolean isSmall) {
        this.isSmall = isSmall;
    }

    @Override
    public ActiveModel getActiveModel() {
        // This returns null, as do the ids, default colour, positions and rotations below, until a
        // subclass overrides them.
        return null;
    }

    @Override
    public String getModelId() {
        return null;
    }

    @Override
    public String getPartId() {
        return null;
    }

    @Override
    public String getCustomId() {
        return null;
    }

    @Override
    public int getId() {
        // Both the entity id and the data id are zero here, and setDataId and updateDataId keep
        // nothing, so a later getDataId still returns 0.
        return 0;
    }

    @Override
    public int getDataId() {
        return 0;
    }

    @Override
    public Color getDefaultColor() {
        return null;
    }

    @Override
    public boolean isEnchanted() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public Vector getGlobalPosition() {
        return null;
    }

    @Override
    public EulerAngle getGlobalRotation() {
        return null;
    }

    @Override
    public Vector getLocalPosition() {
        return null;
    }

    @Override
    public EulerAngle getLocalRotation() {
        return null;
    }

    @Override
    public Location getWorldPosition() {
        return null;
    }

    @Override
    public EulerAngle getWorldRotation() {
        return null;
    }

    @Override
    public boolean isHead() {
        return false;
    }

    @Override
    public PartEntity getParent() {
        return null;
    }

    @Override
    public PartEntity getChild(String boneId) {
        return null;
    }

    @Override
    public boolean isSmall() {
        return isSmall;
    }
}
