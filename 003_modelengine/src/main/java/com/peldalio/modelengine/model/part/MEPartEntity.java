/*
 * A bone part drawn by an armor stand wearing a colorable item. initialize() spawns the stand at
 * the bone's starting pose and builds item meta with the default color and custom model data.
 * updatePart() moves and turns the stand each tick, and the color, enchant and data id setters
 * change the meta and push it to the stand. Display and lifecycle calls act on this stand before
 * the base class passes them on to the children.
 */
package com.peldalio.modelengine.model.part;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.armorstand.ColorableMeta;
import com.peldalio.modelengine.api.model.armorstand.WrapperArmorStand;
import com.peldalio.modelengine.api.util.ConfigManager;
import com.peldalio.modelengine.api.util.math.Quaternion;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.util.EulerAngle;

public class MEPartEntity extends MEBasePartEntity {

    private static final Color dWhite = Color.fromRGB(255, 255, 255);

    /**
     * Custom model data for the worn item; generatePartEntities() sets it before initialize()
     * reads it, and it is 0 if never set.
     */
    private int dataId;
    protected WrapperArmorStand stand;
    private ColorableMeta meta;

    /**
     * Color applied when setColor gets null; white unless setDefaultColor changes it.
     */
    private Color white = dWhite;
    private boolean isEnchant = false;
    /**
     * While false, meta changes are kept but not sent to the stand.
     */
    private boolean isVisible = true;

    public MEPartEntity(BlueprintBone bone) {
        super(bone);
    }

    @Override
    public void initialize() {
        super.initialize();
        Location loc = entity.getEntity().getLocation();
        stand = ModelEngineAPI.api.getNMSUtils().createBoneArmorStand(
                loc.add(globalPosition),
                this, getActiveModel().getAnimationMode()
        );
        stand.setRotation(globalRotation);
        // The stand's item meta is wrapped as leather armor meta if it is one and otherwise as
        // potion meta, so either kind can be colored through ColorableMeta.
        if (stand.getMeta() instanceof LeatherArmorMeta)
            this.meta = new ColorableMeta((LeatherArmorMeta) stand.getMeta());
        else
            this.meta = new ColorableMeta((PotionMeta) stand.getMeta());
        meta.setColor(white);
        meta.setCustomModelData(dataId);
        stand.setMeta(meta.getMeta());
    }


    @Override
    public void updatePart() {
        super.updatePart();
        // Movement mode B moves the yaw from the stand's location into the head rotation
        if (ModelEngineAPI.api.getConfigManager().movement == ConfigManager.MovementMode.B) {
            // A world yaw of 90 becomes 0 on the stand's location and a rotation of π/2 about Y
            // combined into its pose.
            double yaw = Math.toRadians(worldPosition.getYaw());
            worldPosition.setYaw(0);
            worldRotation = Quaternion.combine(worldRotation, new EulerAngle(0, yaw, 0));
        }
        stand.setPosition(worldPosition);

        if (ModelEngineAPI.api.getConfigManager().useCalibration) {
            // A part with children and a previous calibrated value moves only part of the way
            // toward the new rotation, by slerp with the mode's sync factor; leaf parts and the
            // first update take the rotation directly.
            if (worldRotationCalibrated != null && !children.isEmpty()) {
                switch (ModelEngineAPI.api.getConfigManager().animation) {
                    case A ->
                            worldRotationCalibrated = Quaternion.slerpF(worldRotationCalibrated, worldRotation, ModelEngineAPI.api.getConfigManager().modeASync);
                    case B ->
                            worldRotationCalibrated = Quaternion.slerpF(worldRotationCalibrated, worldRotation, ModelEngineAPI.api.getConfigManager().modeBSync);
                }
            } else
                worldRotationCalibrated = worldRotation;

            stand.setRotation(worldRotationCalibrated);
        } else
            stand.setRotation(worldRotation);
    }

    @Override
    public void clearModel() {
        stand.despawn(null);
        // Removed from the model's index before the children are cleared.
        model.removeFromIndex(this);
        super.clearModel();
    }

    @Override
    public void setColor(Color color) {
        // Null resets to the default color; the same argument, null included, is passed on so
        // children do the same.
        if (color == null)
            meta.setColor(white);
        else
            meta.setColor(color);

        if (isVisible)
            stand.setMeta(meta.getMeta());
        super.setColor(color);
    }

    @Override
    public void setDefaultColor(Color color) {
        white = color == null ? dWhite : color;
        // Applied at once only while the hurt tick is negative; otherwise the new default is
        // stored for a later setColor.
        if (entity.getHurtTick() < 0)
            setColor(white);
    }

    @Override
    public void setEnchant(boolean enchant) {
        this.isEnchant = enchant;
        // Adds durability at level 1, with the third argument allowing it past level limits, or
        // removes it again.
        if (enchant)
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
        else
            meta.removeEnchant(Enchantment.DURABILITY);

        if (isVisible)
            stand.setMeta(meta.getMeta());
    }

    @Override
    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    @Override
    public void updateDataId(int id) {
        setDataId(id);
        meta.setCustomModelData(id);
        if (isVisible)
            stand.setMeta(meta.getMeta());
    }

    @Override
    public void showModel(Player player) {
        stand.spawn(player);
        super.showModel(player);
    }

    @Override
    public void hideModel(Player player) {
        stand.despawn(player);
        super.hideModel(player);
    }

    @Override
    public void petrify() {
        // The stand is placed into the entity's world before the base class petrifies and drops
        // the children.
        stand.spawnToWorld(entity.getEntity().getWorld());
        super.petrify();
    }

    @Override
    public void setItemVisibility(boolean visible) {
        isVisible = visible;
        stand.setItemVisibility(visible);
    }

    @Override
    public int getId() {
        return stand.getId();
    }

    @Override
    public int getDataId() {
        return dataId;
    }

    @Override
    public Color getDefaultColor() {
        return white;
    }

    @Override
    public boolean isEnchanted() {
        return isEnchant;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }
}
