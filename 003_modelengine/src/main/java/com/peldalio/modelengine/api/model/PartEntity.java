/*
 * Contract for one part of an ActiveModel, linked to a parent and to named children to form a
 * tree. A part keeps local, global and per-tick delta transforms and exposes its resolved world
 * position and rotation. It also holds display state (color and default color, enchant, data id,
 * visibility, small size), which is shown or hidden per player. Parts are built from a blueprint's
 * root bones by generatePartEntities and advanced each tick with the active state properties.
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

public interface PartEntity {
    void initialize();
    void setActiveModel(ActiveModel model);
    void setPartId(String partId);
    void setHead(boolean head);
    void setParent(PartEntity parent);
    /**
     * Receives the state properties that are active for this tick.
     */
    void tick(List<? extends StateProperty> properties);
    void setGlobalPosition(Vector position);
    void setGlobalRotation(EulerAngle rotation);
    void setLocalPosition(Vector position);
    void setLocalRotation(EulerAngle rotation);
    /**
     * The animated offset and rotation of this tick, before the bone's own are added.
     */
    void setDeltaPosition(Vector position);
    void setDeltaRotation(EulerAngle rotation);
    /**
     * Sets a position and a rotation in a single call.
     */
    void setFrame(Vector position, EulerAngle rotation);
    void updatePart();
    /**
     * The rootBones map, keyed by name, supplies the bones from which the part entities are
     * generated for the given active model.
     */
    void generatePartEntities(ModelBlueprint blueprint, ActiveModel active, Map<String, BlueprintBone> rootBones);
    void clearModel();
    /**
     * setColor changes the current color, while setDefaultColor stores the value that
     * getDefaultColor returns.
     */
    void setColor(Color color);
    void setDefaultColor(Color color);
    void setEnchant(boolean b);
    void setDataId(int dataId);
    /**
     * Sets the data id and shows the item with it at once.
     */
    void updateDataId(int dataId);
    void setItemVisibility(boolean visible);
    void showModel(Player player);
    void hideModel(Player player);
    void addChild(PartEntity part);
    void removeChild(PartEntity part);
    void setCustomId(String id);
    void setSmall(boolean b);

    /**
     * petrify takes no arguments and returns nothing.
     */
    void petrify();

    EulerAngle getGlobalRotation();
    PartEntity getParent();
    ActiveModel getActiveModel();
    Vector getGlobalPosition();
    /**
     * Unlike the global and local getters, which return Vectors, this returns a Bukkit Location,
     * which carries a world.
     */
    Location getWorldPosition();
    EulerAngle getWorldRotation();
    Vector getLocalPosition();
    EulerAngle getLocalRotation();
    Vector getDeltaPosition();
    EulerAngle getDeltaRotation();
    String getModelId();
    /**
     * Looks up a child part by its part name.
     */
    PartEntity getChild(String part);
    String getPartId();
    String getCustomId();
    boolean isHead();
    boolean isSmall();
    int getId();
    int getDataId();
    Color getDefaultColor();
    boolean isEnchanted();
    boolean isVisible();
}
