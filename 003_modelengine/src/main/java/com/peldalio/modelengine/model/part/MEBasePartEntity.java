/*
 * Keeps one bone of an animated model in a tree of parts and turns animation frames into a pose
 * relative to the owning entity, then into a world location. On each tick, tick() sums the frame
 * offsets from every state. setFrame() then places the bone against its parent's already updated
 * global pose, using a yaw that either snaps or eases toward the parent's. updatePart() adds the
 * entity's location and picks a yaw and head pitch, and only then do the children tick. Children
 * read their parent's globalPosition, globalRotation and worldPosition, so a parent must finish
 * these steps first, and tick() keeps that order. generatePartEntities() builds the tree
 * recursively from blueprint bones, and the display, color and lifecycle calls pass down to the
 * children.
 */
package com.peldalio.modelengine.model.part;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.animation.AnimationInterpreter;
import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.api.model.AbstractPartEntity;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.util.ConfigManager;
import com.peldalio.modelengine.api.util.math.Offset;
import com.peldalio.modelengine.api.util.math.Quaternion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class MEBasePartEntity extends AbstractPartEntity {

    /**
     * Shared by every part and resolved once when the class is initialized, so the API's animation
     * manager must already exist by then.
     */
    private static final AnimationInterpreter interpreter = ModelEngineAPI.api.getAnimationManager().getAnimationInterpreter();
    /**
     * Direct child parts, filled by generatePartEntities() and addChild(); tick, display and
     * lookup calls recurse through this list.
     */
    protected final List<PartEntity> children = new ArrayList<>();

    protected ModeledEntity entity;
    protected ActiveModel model;
    protected String partId;
    protected String customId;
    protected int id;

    /**
     * Pose relative to the entity, recomputed each frame by setFrame() and read by children as
     * their parent's pose.
     */
    protected Vector globalPosition;
    protected EulerAngle globalRotation;
    /**
     * Last summed animation offsets before the rest pose is added; the position is kept unscaled.
     */
    protected Vector deltaPosition;
    protected EulerAngle deltaRotation;
    /**
     * Rest pose from the blueprint, onto which setFrame() adds the animation each tick.
     */
    protected final Vector defaultPosition;
    protected final EulerAngle defaultRotation;
    protected boolean isHead;

    protected PartEntity parent;
    protected Location worldPosition;
    protected EulerAngle worldRotation;
    /**
     * Smoothed rotation used by MEPartEntity when calibration is on; it stays null until that
     * class first updates it.
     */
    protected EulerAngle worldRotationCalibrated;

    public MEBasePartEntity(BlueprintBone bone) {
        Vector position = new Vector(bone.getLocalOffsetX(), bone.getLocalOffsetY(), bone.getLocalOffsetZ());
        defaultPosition = position.clone();
        globalPosition = position.clone();
        deltaPosition = new Vector();
        EulerAngle rotation = new EulerAngle(bone.getLocalRotationX(), bone.getLocalRotationY(), bone.getLocalRotationZ());
        // The rest rotation is passed through a quaternion and back, so it is stored in the form
        // Quaternion.toEuler yields, while globalRotation keeps the raw blueprint angles until
        // initialize() or the first frame replaces them.
        defaultRotation = Quaternion.toEuler(
                Quaternion.toQuaternion(
                        new EulerAngle(
                                rotation.getX(),
                                rotation.getY(),
                                rotation.getZ()))
        );
        globalRotation = new EulerAngle(rotation.getX(), rotation.getY(), rotation.getZ());
        deltaRotation = EulerAngle.ZERO;
    }

    @Override
    public void initialize() {
        // A root part keeps its raw blueprint pose; a child's starting pose comes from the
        // parent's global position and rotation plus its rest offset, so the parent must be set
        // and initialized first.
        if (parent != null) {
            globalPosition = Offset.getRelativeLocation(parent.getGlobalPosition().clone(),
                    parent.getGlobalRotation(), defaultPosition.clone());
            globalRotation = Quaternion.combine(parent.getGlobalRotation(), defaultRotation);
        }
    }

    @Override
    public void tick(List<? extends StateProperty> states) {
        // Each state property folds its frame into the running offset, so with several animations
        // the interpreter receives the result of the earlier ones; with no states the offsets stay
        // zero and the bone rests.
        Vector deltaPosition = new Vector(0, 0, 0);
        EulerAngle deltaRotation = new EulerAngle(0, 0, 0);
        for (StateProperty property : states) {
            deltaPosition = interpreter.getFramePosition(this, property, deltaPosition);
            deltaRotation = interpreter.getFrameRotation(this, property, deltaRotation);
        }
        // setDeltaPosition stores a copy, which matters because the same vector is then scaled in
        // place by 1/16: an offset of 8 is stored as 8 but handed to setFrame as 0.5.
        setDeltaPosition(deltaPosition);
        setDeltaRotation(deltaRotation);
        setFrame(deltaPosition.multiply(1D / 16D), deltaRotation);
        // Runs before the children tick, so they see this part's finished world pose and head
        // pitch.
        updatePart();

        // Iterates a copy, so a child tick that adds or removes children of this part does not
        // disturb the loop.
        for (PartEntity part : new ArrayList<>(children))
            part.tick(states);
    }

    @Override
    public void setActiveModel(ActiveModel model) {
        this.model = model;
        this.entity = model.getModeledEntity();
    }

    @Override
    public void setPartId(String partId) {
        this.partId = partId;
    }

    @Override
    public void setHead(boolean head) {
        isHead = head;
    }

    @Override
    public void setCustomId(String id) {
        this.customId = id;
    }

    @Override
    public void setGlobalPosition(Vector position) {
        globalPosition = position;
    }

    @Override
    public void setGlobalRotation(EulerAngle rotation) {
        globalRotation = rotation;
    }

    @Override
    public void setDeltaPosition(Vector position) {
        deltaPosition = position.clone();
    }

    @Override
    public void setDeltaRotation(EulerAngle rotation) {
        deltaRotation = rotation;
    }

    @Override
    public void setFrame(Vector position, EulerAngle rotation) {
        // The passed vector gets the rest offset added in place, and the animation angles are
        // added onto the rest rotation.
        position.add(defaultPosition);
        rotation = defaultRotation.add(rotation.getX(), rotation.getY(), rotation.getZ());

        double parentYaw;

        // If the parent has no world position yet, its yaw falls back to the model's head or body
        // angle, chosen by the parent's head flag; a root part follows the body angle.
        if (parent != null) {
            Location wp = parent.getWorldPosition();
            parentYaw = (wp != null) ? wp.getYaw() : Math.toDegrees(parent.isHead() ? model.getHeadAngle() : model.getBodyAngle());
        } else {
            parentYaw = Math.toDegrees(model.getBodyAngle());
        }
        // With calibration in animation mode B, ease the yaw towards the parent's yaw instead of snapping
        if (ModelEngineAPI.api.getConfigManager().useCalibration && ModelEngineAPI.api.getConfigManager().animation == ConfigManager.AnimationMode.B) {
            // wrapDegrees takes the shorter way round: with parent yaw 350 and current yaw 10, the
            // difference 340 becomes -20, and with bodyRotation 0.5 the yaw moves to 0 this tick.
            double delta = wrapDegrees(parentYaw - currentYaw);
            delta *= ModelEngineAPI.api.getConfigManager().bodyRotation;
            currentYaw += delta;
        } else
            currentYaw = parentYaw;

        // A root's offset is only turned by the yaw; a child's offset is first rotated by the
        // parent's global rotation, then by the yaw, then added to the parent's global position.
        if (parent == null) {
            setGlobalPosition(Offset.rotateYaw(position, Math.toRadians(currentYaw)));
            setGlobalRotation(rotation);
        } else {
            Vector pVec = parent.getGlobalPosition();
            EulerAngle pAng = parent.getGlobalRotation();
            position = Offset.getRelativeLocation(pAng, position);
            setGlobalPosition(Offset.rotateYaw(position, Math.toRadians(currentYaw)).add(pVec));
            setGlobalRotation(Quaternion.combine(rotation, pAng));
        }
    }

    @Override
    public void updatePart() {
        worldPosition = entity.getEntity().getLocation().clone().add(globalPosition);

        if (!isHead) {
            if (parent != null) {
                worldPosition.setYaw(parent.getWorldPosition().getYaw());
            } else {
                worldPosition.setYaw((float) Math.toDegrees(model.getBodyAngle()));
            }
        } else {
            // Only the topmost head part adds pitch, since a head child already inherits it
            // through the parent's global rotation combined in setFrame; phantoms have their pitch
            // inverted.
            if (!(parent != null && parent.isHead()) && !entity.isPitchLocked()) {
                double pitch = worldPosition.getPitch();
                if (entity.getEntity().getType() == EntityType.PHANTOM)
                    pitch *= -1;
                globalRotation = Quaternion.combine(globalRotation, new EulerAngle(Math.toRadians(pitch), 0, 0));
            }

            // With the yaw locked, a head turns like a body part, following its parent or the
            // model's body angle.
            if (!entity.isYawLocked()) {
                worldPosition.setYaw((float) Math.toDegrees(model.getHeadAngle()));
            } else {
                if (parent != null) {
                    worldPosition.setYaw(parent.getWorldPosition().getYaw());
                } else {
                    worldPosition.setYaw((float) Math.toDegrees(model.getBodyAngle()));
                }
            }
        }
        worldRotation = globalRotation;
    }

    /**
     * Yaw in degrees that setFrame eases or snaps toward the parent's; it persists between ticks
     * and starts at 0.
     */
    private double currentYaw = 0;

    @Override
    public void generatePartEntities(ModelBlueprint blueprint, ActiveModel model, Map<String, BlueprintBone> bones) {
        // Builds the subtree depth first: each part gets its model, parent and head flag before
        // initialize(), which reads the parent's pose and the model's entity; it is then indexed
        // and its own bones are added beneath it.
        for (String partId : bones.keySet()) {
            BlueprintBone bone = bones.get(partId);
            int dataId = bone.getItemId();

            PartEntity part = ModelEngineAPI.generatePartEntity(model, bone);
            // An item id of -1 leaves the part's data id unset.
            if (dataId != -1)
                part.setDataId(dataId);
            // A bone without the "small" or "head" option reads it as false.
            part.setSmall(bone.getOption("small"));
            part.setActiveModel(model);
            part.setPartId(partId);
            part.setParent(this);
            part.setHead(bone.getOption("head"));
            part.initialize();
            children.add(part);

            model.addToIndex(part);
            part.generatePartEntities(blueprint, model, bone.getChildren());
        }
    }

    @Override
    public void clearModel() {
        for (PartEntity child : children)
            child.clearModel();
    }

    @Override
    public void setColor(Color color) {
        for (PartEntity child : children)
            child.setColor(color);
    }

    @Override
    public void showModel(Player player) {
        for (PartEntity child : children)
            child.showModel(player);
    }

    @Override
    public void hideModel(Player player) {
        for (PartEntity child : children)
            child.hideModel(player);
    }

    @Override
    public void petrify() {
        for (PartEntity part : children)
            part.petrify();
        // Children are dropped after petrifying, so later ticks and display calls no longer reach
        // them.
        children.clear();
    }

    @Override
    public void setParent(PartEntity parent) {
        this.parent = parent;
    }

    @Override
    public void addChild(PartEntity part) {
        children.add(part);
    }

    @Override
    public void removeChild(PartEntity part) {
        children.remove(part);
    }

    @Override
    public ActiveModel getActiveModel() {
        return model;
    }

    @Override
    public String getModelId() {
        return getActiveModel().getModelId();
    }

    @Override
    public String getPartId() {
        return partId;
    }

    @Override
    public String getCustomId() {
        return customId;
    }

    @Override
    public int getId() {
        // A base part has no stand of its own and reports 0; MEPartEntity returns its stand's id.
        return 0;
    }

    @Override
    public Vector getGlobalPosition() {
        return globalPosition;
    }

    @Override
    public EulerAngle getGlobalRotation() {
        return globalRotation;
    }

    @Override
    public Vector getDeltaPosition() {
        return deltaPosition;
    }

    @Override
    public EulerAngle getDeltaRotation() {
        return deltaRotation;
    }

    @Override
    public Location getWorldPosition() {
        return worldPosition;
    }

    @Override
    public EulerAngle getWorldRotation() {
        return worldRotation;
    }

    @Override
    public boolean isHead() {
        return isHead;
    }

    @Override
    public PartEntity getParent() {
        return parent;
    }

    @Override
    public PartEntity getChild(String partId) {
        // Checks each child and then that child's whole subtree before the next child, returning
        // the first case-insensitive match on part id or custom id; a child with no custom id
        // matches on part id alone.
        for (PartEntity part : children) {
            if (partId.equalsIgnoreCase(part.getPartId()) || partId.equalsIgnoreCase(part.getCustomId()))
                return part;
            PartEntity child = part.getChild(partId);
            if (child != null)
                return child;
        }
        return null;
    }

    protected double wrapDegrees(double d) {
        // Maps any angle into [-180, 180): 350 becomes -10 and -350 becomes 10, and both checks
        // are needed because Java's % keeps the sign.
        d %= 360;
        if (d >= 180)
            d -= 360;
        if (d < -180)
            d += 360;
        return d;
    }
}
