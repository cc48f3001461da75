/*
 * Wraps a non-player entity that carries active models, tracking movement, death and hurt timing
 * and ticking each model once per tick. The constructor picks a mount handler and a controller
 * mode. tick detects death, updates walking and the body angle, then ticks the models and counts
 * down the hurt counter. Adding, removing or clearing models saves the model list back to the
 * entity, and getValue answers animation queries from the entity's velocity and health.
 */
package com.peldalio.modelengine.model;

import com.peldalio.modelengine.api.animation.Query;
import com.peldalio.modelengine.api.model.AbstractModeledEntity;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ActiveModel.ModelState;
import com.peldalio.modelengine.api.model.base.BaseEntity;
import com.peldalio.modelengine.api.model.mount.handler.EmptyMountHandler;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.model.mount.handler.MountHandler;
import com.peldalio.modelengine.api.model.nametag.INametagHandler;
import com.peldalio.modelengine.api.model.nametag.NametagHandler;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Vector;

public class MEModeledEntity extends AbstractModeledEntity {

    private final Query queries = new Query(this);
    /**
     * Set for slimes, magma cubes and turtles; for these, walking and jumping are set each tick
     * from whether the position changed.
     */
    private final boolean useController;
    private final IMountHandler mountHandler;
    private final INametagHandler nametagHandler;
    private final boolean isInit;

    public MEModeledEntity(BaseEntity<?> entity) {
        super(entity);
        useController = entity.getType() == EntityType.SLIME || entity.getType() == EntityType.MAGMA_CUBE || entity.getType() == EntityType.TURTLE;

        // Only living entities outside controller mode get a real mount handler; all others get
        // the empty one.
        if (!useController && this.getEntity().isLivingEntity()) mountHandler = new MountHandler(this);
        else mountHandler = new EmptyMountHandler();
        mountHandler.setControllers();

        nametagHandler = new NametagHandler();
        isInit = true;
    }

    @Override
    public void clearModels() {
        super.clearModels();
        updateIDList();
    }

    @Override
    public void removeModel(String name) {
        super.removeModel(name);
        updateIDList();
    }

    @Override
    public boolean tick() {
        if (!isInit) return true;
        if (!deathState) {
            // Death is handled once: riders are dismounted, every model switches to its death
            // state, and deathState keeps this branch from running again.
            if (getEntity().isDead()) {
                mountHandler.dismountAll();
                for (ActiveModel model : models.values())
                    model.setState(ModelState.DEATH);
                deathState = true;
            } else if (isWalking())
                bodyAngle = calBodyAngle();

        }

        getNametagHandler().updateTags();

        if (useController) {
            double lastX = getEntity().getLastX();
            double lastY = getEntity().getLastY();
            double lastZ = getEntity().getLastZ();
            Location loc = getEntity().getLocation();
            // Any change in x, y or z counts as movement, and the same flag sets both walking and
            // jumping.
            boolean moved = lastX != loc.getX() || lastY != loc.getY() || lastZ != loc.getZ();

            setWalking(moved);
            setJumping(moved);
        }

        for (ActiveModel activeModel : models.values())
            activeModel.tick();

        // The counter stops at -1, so it passes each value at most once per hurt.
        if (hurtTick >= 0)
            hurtTick--;

        // Returning false ends ticking, which happens only after death and once every model's
        // death animation has ended.
        return !deathState || !canRemove();
    }

    @Override
    public boolean addActiveModel(ActiveModel activeModel) {
        if (super.addActiveModel(activeModel)) {
            updateIDList();
            return true;
        } else return false;
    }

    @Override
    public IMountHandler getMountHandler() {
        return mountHandler;
    }

    @Override
    public INametagHandler getNametagHandler() {
        return nametagHandler;
    }

    private void updateIDList() {
        getEntity().saveModelInfo(this);
    }

    // Body angle follows the movement direction, flipped when the entity moves backwards relative to its facing
    private double calBodyAngle() {
        // Uses horizontal movement since the last recorded position. When that is zero, the offset
        // from the wanted position is used instead, and if that is also zero the current angle is
        // kept.
        Vector moveDirection = new Vector(getEntity().getLocation().getX() - getEntity().getLastX(), 0, getEntity().getLocation().getZ() - getEntity().getLastZ());

        if (moveDirection.getX() == 0 && moveDirection.getZ() == 0) {
            moveDirection = new Vector(getEntity().getLocation().getX() - getEntity().getWantedX(), 0, getEntity().getLocation().getZ() - getEntity().getWantedZ());
            if (moveDirection.getX() == 0 && moveDirection.getZ() == 0) {
                return getBodyAngle();
            }
        }

        Vector oppositeDirection = moveDirection.clone().multiply(-1);
        Vector facingDirection = getEntity().getLocation().getDirection().setY(0).normalize();

        Vector moveLook = moveDirection.clone().add(facingDirection);
        Vector oppositeLook = oppositeDirection.clone().add(facingDirection);

        double moveLen = moveLook.lengthSquared();
        double oppLen = oppositeLook.lengthSquared();
        // Adding the facing to the move vector gives a longer result when the move points roughly
        // along the facing. With facing (0,0,1) and a move of (0,0,-0.2), moveLook has squared
        // length 0.64 and oppositeLook 1.44. The opposite direction wins, so the body keeps facing
        // forward while backing up.
        boolean moveFirst = moveLen > oppLen;

        // When the two lengths are within 0.05, as in sideways movement, the move direction wins;
        // atan2(-x, z) turns the vector into an angle.
        if (moveFirst || Math.abs(oppLen - moveLen) <= 0.05f) {
            return Math.atan2(-moveDirection.getX(), moveDirection.getZ());
        } else {
            return Math.atan2(-oppositeDirection.getX(), oppositeDirection.getZ());
        }
    }

    private boolean canRemove() {
        for (ActiveModel active : models.values())
            if (!active.canRemove())
                return false;
        return true;
    }

    @Override
    public Query getQuery() {
        return queries;
    }

    @Override
    public double getValue(int start, String[] s) {
        // Reads the key at index start, ignoring case; a missing index or an unknown key gives 0.
        if (s.length <= start) return 0;
        String key = s[start];
        switch (key.toLowerCase()) {
            case "walk_speed", "speed" -> {
                // The plain speed keys return the squared horizontal velocity; the _real keys
                // return its square root.
                return getWalkSpeedSquared();
            }
            case "walk_speed_real", "speed_real" -> {
                return getWalkSpeed();
            }
            case "health", "hp" -> {
                return getHealth();
            }
            case "max_health", "max_hp" -> {
                return getMaxHealth();
            }
        }
        return 0;
    }

    private double getWalkSpeedSquared() {
        // Non-living entities report 0 for speed and health values.
        if (!getEntity().isLivingEntity()) return 0.0;
        return getEntity().getVelocity().setY(0).lengthSquared();
    }

    private double getWalkSpeed() {
        return Math.sqrt(getWalkSpeedSquared());
    }

    private double getHealth() {
        if (!getEntity().isLivingEntity()) return 0.0;
        return getEntity().getHealth();
    }

    private double getMaxHealth() {
        if (!getEntity().isLivingEntity()) return 0.0;
        return getEntity().getMaxHealth();
    }
}
