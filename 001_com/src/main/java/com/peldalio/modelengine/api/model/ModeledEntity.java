/*
 * Interface for an entity that holds several active models in a string-keyed map and exposes its
 * move, look, body-rotation, mount and range controllers alongside its head and body angles. Many
 * members carry a CommandAttribute tag plus a hint string in which each argument gets a bracketed
 * type letter such as S, B, D or I.
 */
package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.animation.state.ModelState;
import com.peldalio.modelengine.api.command.annotations.CommandAttribute;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.mount.MountManager;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.wrapper.BodyRotationController;
import com.peldalio.modelengine.api.nms.entity.wrapper.LookController;
import com.peldalio.modelengine.api.nms.entity.wrapper.MoveController;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;

import java.util.Map;

import org.bukkit.util.Consumer;
import org.bukkit.util.Vector;

/**
 * The modeled entity record all the active models of an entity.
 */
public interface ModeledEntity extends IModel {
    boolean tick();
    void destroy();
    BaseEntity<?> getBase();
    RangeManager getRangeManager();
    Map<String, ActiveModel> getModels();
    Vector getLocation();
    MoveController getMoveController();
    @CommandAttribute(tag = "get_look") LookController getLookController();
    @CommandAttribute(tag = "get_body_rot") BodyRotationController getBodyRotationController();
    @CommandAttribute(tag = "get_mount_manager") MountManager getMountManager();
    @CommandAttribute(tag = "step_height", hints = "[D]height") void setStepHeight(double height);
    @CommandAttribute(tag = "render_radius", hints = "[I]radius") void setRenderRadius(int radius);
    void hurt();

    @CommandAttribute(tag = "add_model", hints = "[S]modelId [B]hasHitbox")
    void addModel(ActiveModel model, boolean hasHitbox);
    @CommandAttribute(tag = "remove_model", hints = "[S]modelId")
    ActiveModel removeModel(String modelId);
    @CommandAttribute(tag = "get_model", hints = "[S]modelId")
    ActiveModel getModel(String modelId);

    @CommandAttribute(tag = "rot_lock", hints = "[B]flag")
    void setModelRotationLock(boolean flag);
    boolean isModelRotationLock();

    float getHeadYaw();
    float getHeadPitch();
    float getBodyYaw();
    boolean getAnimationState(boolean check);
    void setState(ModelState state);
    ModelState getState();

    boolean isInitialized();
    void queuePostInitTask(Runnable task);
    /**
     * The caller passes the change as a Consumer, so the implementation decides which ModelHitbox
     * it applies to and when.
     */
    void updateModelHitbox(Consumer<ModelHitbox> action);
}
