/*
 * Extends IModel for an entity carrying one or more ActiveModels. tick and destroy drive its
 * lifecycle, and it exposes its base entity, range manager, location and its move, look and
 * body-rotation controllers. Models sit in a String-keyed map and are added, fetched and removed
 * through addModel, getModel and removeModel. Many methods carry CommandAttribute tags that make
 * them reachable as commands with the hinted arguments.
 */
package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.command.annotations.CommandAttribute;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.mount.MountManager;
import com.peldalio.modelengine.api.nms.entity.wrapper.BodyRotationController;
import com.peldalio.modelengine.api.nms.entity.wrapper.LookController;
import com.peldalio.modelengine.api.nms.entity.wrapper.MoveController;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.Map;

import org.bukkit.util.Vector;

public interface ModeledEntity extends IModel {

    boolean tick();

    void destroy();

    BaseEntity<?> getBase();

    RangeManager getRangeManager();

    Map<String, ActiveModel> getModels();

    Vector getLocation();

    MoveController getMoveController();

    /**
     * These tagged getters have no hints, so their commands take no arguments.
     */
    @CommandAttribute(tag = "get_look")
    LookController getLookController();
    @CommandAttribute(tag = "get_body_rot")
    BodyRotationController getBodyRotationController();
    @CommandAttribute(tag = "get_mount_manager")
    MountManager getMountManager();

    @CommandAttribute(tag = "step_height", hints = "[D]height")
    void setStepHeight(double stepHeight);

    @CommandAttribute(tag = "render_radius", hints = "[I]radius")
    void setRenderRadius(int radius);

    void hurt();

    /**
     * The hint lists a String model id while the method takes an ActiveModel, so command arguments
     * do not map one-to-one onto Java parameters.
     */
    @CommandAttribute(tag = "add_model", hints = "[S]modelId [B]hasHitbox")
    void addModel(ActiveModel model, boolean hasHitbox);

    /**
     * Takes the same String id that getModel uses and returns an ActiveModel.
     */
    @CommandAttribute(tag = "remove_model", hints = "[S]modelId")
    ActiveModel removeModel(String id);

    @CommandAttribute(tag = "get_model", hints = "[S]modelId")
    ActiveModel getModel(String id);

    /**
     * Paired with isModelRotationLock, which reads back the flag set here.
     */
    @CommandAttribute(tag = "rot_lock", hints = "[B]flag")
    void setModelRotationLock(boolean modelRotationLocked);

    boolean isModelRotationLock();

    float getHeadYaw();

    float getHeadPitch();

    float getBodyYaw();

    boolean getAnimationState(boolean force);

    /**
     * Paired with getState, which returns the ModelState set here.
     */
    void setState(ModelState state);

    ModelState getState();
}
