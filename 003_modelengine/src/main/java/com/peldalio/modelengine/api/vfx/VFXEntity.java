/*
 * Declares what an implementation must offer: showing and hiding to one player at a time,
 * clearing, setting or shifting position and rotation, pointing at a location, a tint and an
 * enchant flag, plus access to its blueprint bone, owning entity, range manager, players in range
 * and item meta.
 */
package com.peldalio.modelengine.api.vfx;

import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.base.BaseEntity;
import com.peldalio.modelengine.api.nms.WrapperRangeManager;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public interface VFXEntity {

    /**
     * RGB 255, 255, 255; as an interface field it is implicitly public, static and final.
     */
    Color dWhite = Color.fromRGB(255, 255, 255);

    void spawn(Player player);

    void despawn(Player player);

    void clear();

    void setPosition(Location loc, boolean shift);

    void setRotation(EulerAngle euler);

    void point(Location loc, boolean shift);

    void rotate(EulerAngle euler, boolean shift);

    void setTint(Color color);

    void setEnchant(boolean b);

    BlueprintBone getModel();

    BaseEntity<?> getEntity();

    WrapperRangeManager getRangeManager();

    List<Player> getPlayerInRange();

    ItemMeta getItemMeta();
}
