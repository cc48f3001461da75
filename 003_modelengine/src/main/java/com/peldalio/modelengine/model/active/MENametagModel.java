/*
 * Model with an empty model id whose only part is a nametag entity. setName and setNameVisible
 * store their values and forward them only once generatePartEntities has created the nametag,
 * which then replays the stored values. The state methods do nothing, and clearModel, showModel
 * and hideModel need the nametag to exist first.
 */
package com.peldalio.modelengine.model.active;

import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.model.AbstractActiveModel;
import com.peldalio.modelengine.model.part.MENametagEntity;

import org.bukkit.entity.Player;

public class MENametagModel extends AbstractActiveModel {

    private String name;
    private boolean visible;

    private MENametagEntity nametag;


    public MENametagModel() {
        super("");
    }

    public void setName(String name) {
        // Unchanged names are skipped, but a null name is always stored and forwarded.
        if (name != null && name.equals(this.name))
            return;
        this.name = name;
        if (nametag != null)
            nametag.setName(name);
    }

    public void setNameVisible(boolean visible) {
        if (this.visible == visible)
            return;
        this.visible = visible;
        if (nametag != null)
            nametag.setNameVisible(visible);
    }

    @Override
    public void tick() {
        if (nametag != null) {
            // Passes null in place of an animation state list, since this model keeps no states.
            nametag.tick(null);
        }
    }

    @Override
    public void addState(String state, int priority, int transition, double speed) {

    }

    @Override
    public void addState(StateProperty state) {

    }

    @Override
    public void removeState(String state, boolean replace) {

    }

    @Override
    public void generatePartEntities() {

        nametag = new MENametagEntity(this);
        if (name != null)
            nametag.setName(name);
        nametag.setNameVisible(visible);
    }

    @Override
    public void clearModel() {
        nametag.clearModel();
    }

    @Override
    public void showModel(Player player) {
        nametag.showModel(player);
    }

    @Override
    public void hideModel(Player player) {
        nametag.hideModel(player);
    }

    @Override
    public boolean canRemove() {
        // Always removable, since there is no death state to wait for.
        return true;
    }

    public String getName() {
        return name;
    }

    public boolean getNameVisible() {
        return visible;
    }
}
