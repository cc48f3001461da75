/*
 * Drives one visual-effect item shown on an armor stand that follows a base entity. The
 * constructor builds the armor stand and a range manager for the entity's world and id. It then
 * shows the armor stand to each player currently in range and registers it with the model manager
 * under the entity's unique id. Later changes to position, rotation, tint and enchant are kept in
 * local state and forwarded to the armor stand wrapper. The stored location and angle are the
 * state that setPosition, point and rotate read back.
 */
package com.peldalio.modelengine.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.armorstand.ColorableMeta;
import com.peldalio.modelengine.api.model.armorstand.WrapperArmorStand;
import com.peldalio.modelengine.api.model.base.BaseEntity;
import com.peldalio.modelengine.api.nms.WrapperRangeManager;
import com.peldalio.modelengine.api.util.ConfigManager;
import com.peldalio.modelengine.api.util.math.Quaternion;
import com.peldalio.modelengine.api.vfx.VFXEntity;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class MEVFXEntity implements VFXEntity {

    private final BaseEntity<?> entity;
    private final BlueprintBone model;
    private final WrapperRangeManager rangeManager;
    private final WrapperArmorStand vfx;
    private final ColorableMeta meta;
    private Location location;
    private EulerAngle angle = EulerAngle.ZERO;

    public MEVFXEntity(BaseEntity<?> entity, BlueprintBone model, ConfigManager.AnimationMode animationMode) {
        this.entity = entity;
        this.model = model;
        this.rangeManager = ModelEngineAPI.api.getNMSUtils().wrapRangeManager(entity.getWorld(), entity.getEntityId());
        this.vfx = ModelEngineAPI.api.getNMSUtils().createVFXArmorStand(this, animationMode);

        // Whichever of the two colorable meta types the armor stand carries gets wrapped, so
        // tinting works the same way for both.
        if (vfx.getMeta() instanceof LeatherArmorMeta)
            this.meta = new ColorableMeta((LeatherArmorMeta) vfx.getMeta());
        else
            this.meta = new ColorableMeta((PotionMeta) vfx.getMeta());

        // Changes are made on the wrapper and then pushed back with setMeta; setTint and
        // setEnchant follow the same edit-then-push order.
        meta.setCustomModelData(model.getItemId());
        meta.setColor(dWhite);
        vfx.setMeta(meta.getMeta());


        for (Player player : rangeManager.getPlayerInRange())
            vfx.spawn(player);

        ModelEngineAPI.api.getModelManager().registerVFX(entity.getUniqueId(), this);
        ModelEngineAPI.api.getNMSUtils().sendDespawnPacket(this);
        // The location is recorded last, as a clone, so later moves of the entity do not alter it;
        // setPosition and point compare against it.
        this.location = entity.getLocation().clone();
    }

    @Override
    public void spawn(Player player) {
        vfx.spawn(player);
    }

    @Override
    public void despawn(Player player) {
        vfx.despawn(player);
    }

    @Override
    public void clear() {
        // Hides the armor stand only from players in range now and leaves the stored location,
        // angle and meta as they are.
        getPlayerInRange().forEach(this::despawn);
    }

    @Override
    public void setPosition(Location location, boolean ignoreRotation) {
        // With ignoreRotation, the current yaw and pitch are written into the caller's own
        // Location object, so only a change of position can count as a change.
        if (ignoreRotation) {
            location.setYaw(this.location.getYaw());
            location.setPitch(this.location.getPitch());
        }
        // An unchanged location sends nothing, and a clone is stored so the caller can reuse its
        // object.
        if (!this.location.equals(location)) {
            this.location = location.clone();
            vfx.setPosition(location);
        }
    }

    @Override
    public void setRotation(EulerAngle angle) {
        this.angle = angle;
        vfx.setRotation(angle);
    }

    @Override
    public void point(Location location, boolean useYaw) {
        Vector delta = location.clone().subtract(this.location).toVector();
        double tau = 2 * Math.PI;

        double yaw = 0, pitch;
        // For a target straight above or below there is no horizontal direction, so yaw stays 0
        // and pitch is -π/2 upward or π/2 downward.
        if (delta.getX() == 0 && delta.getZ() == 0) {
            pitch = delta.getY() > 0 ? -Math.PI / 2 : Math.PI / 2;
        } else {
            //atan2(-(x2 - x1), z2 - z1)
            double theta = Math.atan2(-delta.getX(), delta.getZ());
            // Moves atan2's result into [0, 2π): delta x=1, z=0 gives atan2(-1, 0) = -π/2, and
            // (-π/2 + 2π) % 2π = 3π/2.
            yaw = (theta + tau) % tau;

            //atan(-(y2 - y1) / sqrt((x2 - x1)^2 + (z2 - z1)^2))
            double xz = Math.sqrt((delta.getX()) * (delta.getX()) + (delta.getZ()) * (delta.getZ()));
            // A negative pitch looks up: delta y=1 over a horizontal distance of 1 gives atan(-1)
            // = -π/4.
            pitch = Math.atan(-delta.getY() / xz);
        }

        // With useYaw, the body turns through the location's yaw in degrees and the pose only
        // tilts by pitch. Otherwise both angles go into the pose in radians and the location is
        // left alone.
        if (useYaw) {
            Location loc = this.location.clone();
            loc.setYaw((float) Math.toDegrees(yaw));
            this.setRotation(new EulerAngle(pitch, 0, 0));
            this.setPosition(loc, false);
        } else {
            this.setRotation(new EulerAngle(pitch, yaw, 0));
        }
    }

    @Override
    public void rotate(EulerAngle angle, boolean newOrigin) {
        // The argument order passed to combine is swapped depending on newOrigin, and the result
        // replaces the stored angle through setRotation.
        this.setRotation(newOrigin ? Quaternion.combine(angle, this.angle) : Quaternion.combine(this.angle, angle));
    }

    @Override
    public void setTint(Color color) {
        // A null color resets the item to dWhite, the color set at construction.
        meta.setColor(color == null ? dWhite : color);
        vfx.setMeta(meta.getMeta());
    }

    @Override
    public void setEnchant(boolean enchant) {
        // Toggles a level-1 Durability enchantment with the level restriction ignored, then pushes
        // the meta again.
        if (enchant)
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
        else
            meta.removeEnchant(Enchantment.DURABILITY);
        vfx.setMeta(meta.getMeta());
    }

    @Override
    public BlueprintBone getModel() {
        return model;
    }

    @Override
    public BaseEntity<?> getEntity() {
        return entity;
    }

    @Override
    public WrapperRangeManager getRangeManager() {
        return rangeManager;
    }

    @Override
    public List<Player> getPlayerInRange() {
        return rangeManager.getPlayerInRange();
    }

    @Override
    public ItemMeta getItemMeta() {
        return vfx.getMeta();
    }
}
