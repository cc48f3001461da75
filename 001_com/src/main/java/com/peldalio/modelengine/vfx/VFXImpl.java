/*
 * Keeps a visual effect tied to a base entity. The constructor copies the entity's position and
 * gets a range manager and a renderer. create() refreshes the pose, initializes and spawns the
 * renderer, and registers the effect with the VFX ticker. Before create(), the setters only store
 * values; after it, each setter also passes its value to the renderer. tick() reports whether the
 * effect should keep running, and with auto-tick on it first pulls the entity's location and head
 * rotation and then updates the renderer. The rotation it reports combines a target pitch with a
 * separately adjustable rotation.
 */
package com.peldalio.modelengine.vfx;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.generator.model.ModelBlueprint;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.utils.math.TMath;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Color;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class VFXImpl implements VFX {

    @Getter
    private final BaseEntity<?> base;
    @Getter
    private final RangeManager rangeManager;
    @Getter
    private final VFXRenderer renderer;

    @Getter
    @Setter
    private boolean isSmall;
    @Getter
    @Setter
    private int data;
    @Getter
    @Setter
    private Color color;
    @Getter
    @Setter
    private boolean isEnchant;
    @Getter
    @Setter
    private boolean isVisible = true;
    @Getter
    @Setter
    private Vector position;
    /**
     * Pitch part of the reported rotation, set by locationUpdate() or point() and combined with
     * rotation in getRotation().
     */
    private EulerAngle targetRotation = EulerAngle.ZERO;
    @Getter
    @Setter
    private EulerAngle rotation = EulerAngle.ZERO;
    @Getter
    @Setter
    private float yaw;
    @Getter
    @Setter
    private boolean isAutoTick;
    @Getter
    private boolean isBaseEntityVisible = true;
    /**
     * Decides whether the setters forward values to the renderer and whether tick() runs its
     * update path; only create() sets it to true.
     */
    private boolean isInitialized = false;
    private boolean isAlive = true;

    public VFXImpl(BaseEntity<?> base) {
        this.base = base;
        this.position = base.getLocation().toVector();

        rangeManager = base.wrapRangeManager(this);
        renderer = ModelEngineAPI.getEntityHandler().createVFXRenderer(this);
    }

    @Override
    public boolean tick() {
        // Nothing is rendered yet, so this just reports whether destroy() has already been called.
        if (!isInitialized) {
            return isAlive;
        }

        if (isAutoTick) {
            locationUpdate();
            update();
        }

        // Becomes false once the base entity dies or destroy() runs, which tells the caller to
        // stop ticking this effect.
        return !base.isDead() && isAlive;
    }

    @Override
    public void create() {
        // Reads the entity's current position and head rotation before the renderer is initialized
        // and spawned.
        locationUpdate();
        renderer.initialize();
        renderer.spawn();

        ModelEngineAPI.getVFXTicker().registerVFX(base, this);
        // From here on the setters forward their values to the renderer.
        isInitialized = true;
    }

    @Override
    public void update() {
        renderer.update();
    }

    @Override
    public void destroy() {
        renderer.despawn();
        // Only marks the effect dead; the next tick() then returns false.
        isAlive = false;
    }

    @Override
    public void useModel(String modelName, String boneName) {
        // Each failed lookup returns and leaves the effect unchanged. The data value is the
        // blueprint's item id for the bone, and the effect is small unless the bone passes the
        // "large" check.
        ModelBlueprint blueprint = ModelEngineAPI.getBlueprint(modelName);
        if (blueprint == null) {
            return;
        }
        BlueprintBone bone = blueprint.getFlatMap().get(boneName);
        if (bone == null) {
            return;
        }
        Integer integer = blueprint.getItemIds().get(boneName);
        if (integer == null) {
            return;
        }

        setData(integer);
        setSmall(!bone.check("large"));
    }

    @Override
    public void setSmall(boolean isSmall) {
        this.isSmall = isSmall;
        if (isInitialized) {
            renderer.setSmall(isSmall);
        }
    }

    @Override
    public void setData(int data) {
        this.data = data;
        if (isInitialized) {
            renderer.setData(data);
        }
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
        if (isInitialized) {
            renderer.setColor(color);
        }
    }

    @Override
    public void setEnchant(boolean enchant) {
        this.isEnchant = enchant;
        if (isInitialized) {
            renderer.setEnchant(enchant);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        this.isVisible = visible;
        if (isInitialized) {
            renderer.setModelVisible(visible);
        }
    }

    @Override
    public void rotate(EulerAngle angle, boolean local) {
        // Combines the angle with rotation only, leaving the pitch held in targetRotation
        // untouched.
        setRotation(local ? TMath.localRotate(rotation, angle) : TMath.globalRotate(rotation, angle));
    }

    @Override
    public void point(Vector vec, boolean reset) {
        // Direction from the current position to vec. Pitch stays in radians for the EulerAngle,
        // while yaw is converted to degrees. For example, a target at x = -1, y = 0, z = 0 gives
        // pitch 0 and yaw atan2(1, 0) = 90 degrees.
        double x = vec.getX() - position.getX();
        double y = vec.getY() - position.getY();
        double z = vec.getZ() - position.getZ();
        float pitch = (float) -TMath.fastAtan2(y, TMath.fastSqrt(x * x + z * z));
        float yaw = (float) Math.toDegrees(TMath.fastAtan2(-x, z));

        targetRotation = new EulerAngle(pitch, 0, 0);
        setYaw(yaw);
        // With reset set, the extra rotation is cleared, so getRotation() reports only the aimed
        // pitch.
        if (reset) {
            setRotation(EulerAngle.ZERO);
        }
    }

    @Override
    public EulerAngle getRotation() {
        // Never returns rotation alone; it is always applied on top of targetRotation through
        // localRotate.
        return TMath.localRotate(targetRotation, rotation);
    }

    @Override
    public void setBaseEntityVisible(boolean isVisible) {
        // Repeated values return early, so spawn or despawn packets are broadcast only when
        // visibility changes.
        if (isBaseEntityVisible == isVisible) {
            return;
        }
        isBaseEntityVisible = isVisible;

        if (isVisible) {
            base.broadcastSpawnPacket();
        } else {
            base.broadcastDespawnPacket();
        }
    }

    @Override
    public void showToPlayer(Player player) {
        renderer.spawn(player);
    }

    @Override
    public void hideFromPlayer(Player player) {
        renderer.despawn(player);
    }

    /**
     * Copies the pose from the base entity, with head pitch as the target pitch and head yaw as
     * yaw, overwriting values set by point().
     */
    protected void locationUpdate() {
        position = base.getLocation().toVector();
        targetRotation = TMath.makeAngle(base.getXHeadRot(), 0, 0);
        yaw = base.getYHeadRot();
    }
}
