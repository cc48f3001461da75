/*
 * Abstract plugin base that holds the plugin's managers and utilities and exposes them through a
 * static singleton. Each manager is injected through a setter, and the static helpers reach it
 * through the api field. Both api and the manager a helper needs must be set before that helper is
 * called. The static helpers are shortcuts that forward to the model manager, its model registry
 * or the part manager.
 */
package com.peldalio.modelengine.api;

import com.google.gson.Gson;
import com.peldalio.modelengine.api.animation.AnimationManager;
import com.peldalio.modelengine.api.generator.ModelGenerator;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.api.manager.ControllerManager;
import com.peldalio.modelengine.api.manager.ModelManager;
import com.peldalio.modelengine.api.manager.MountManager;
import com.peldalio.modelengine.api.manager.PartManager;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.nms.NMSUtils;
import com.peldalio.modelengine.api.util.ConfigManager;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.NamespacedKey;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class ModelEngineAPI extends JavaPlugin {

    /**
     * A static field, so it starts as null; every static helper below dereferences it without a
     * check and throws NullPointerException until it is assigned.
     */
    public static ModelEngineAPI api;
    public static NamespacedKey modelsKey;
    public static NamespacedKey mountKey;

    /**
     * Never set to true in this class, so only a subclass can change it; the static isInit()
     * reports it.
     */
    protected boolean isInit = false;
    protected ModelGenerator modelGenerator;
    protected ModelManager modelManager;
    protected ControllerManager controllerManager;
    protected AnimationManager animationManager;
    protected NMSUtils nmsUtils;
    protected ConfigManager configManager;
    protected MountManager mountManager;
    protected PartManager partManager;
    /**
     * pm and cs have no setters here, so any value they hold comes from a subclass.
     */
    protected PluginManager pm;
    protected ConsoleCommandSender cs;

    public void setModelGenerator(ModelGenerator modelGenerator) {
        this.modelGenerator = modelGenerator;
    }

    public void setModelManager(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public void setControllerManager(ControllerManager controllerManager) {
        this.controllerManager = controllerManager;
    }

    public void setAnimationManager(AnimationManager animationManager) {
        this.animationManager = animationManager;
    }

    public void setNMSUtils(NMSUtils nmsUtils) {
        this.nmsUtils = nmsUtils;
    }

    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * The name differs, but this stores the same field that getMountManager returns.
     */
    public void setPlayerMountManager(MountManager mountManager) {
        this.mountManager = mountManager;
    }

    public void setPartManager(PartManager partManager) {
        this.partManager = partManager;
    }

    public ModelGenerator getModelGenerator() {
        return modelGenerator;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ControllerManager getControllerManager() {
        return controllerManager;
    }

    public AnimationManager getAnimationManager() {
        return animationManager;
    }

    public NMSUtils getNMSUtils() {
        return nmsUtils;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MountManager getMountManager() {
        return mountManager;
    }

    public PartManager getPartManager() {
        return partManager;
    }

    public PluginManager getPluginManager() {
        return pm;
    }

    public ConsoleCommandSender getCommandSender() {
        return cs;
    }

    /**
     * The plugin's shared Gson, set up by the subclass.
     */
    public abstract Gson getGson();

    /**
     * Goes through the singleton's console sender, so it fails if api or cs is still null.
     */
    public static void sendMessage( String message) {
        api.getCommandSender().sendMessage(message);
    }

    /**
     * Uses the logger that JavaPlugin provides, so it needs only api and no injected field.
     */
    public static void log(Level level, String message) {
        api.getLogger().log(level, message);
    }

    /**
     * The static method and the protected field share a name; this method reads the field of the
     * singleton instance.
     */
    public static boolean isInit() {
        return api.isInit;
    }

    public static ModeledEntity createModeledEntity(Entity entity) {
        return api.getModelManager().createModeledEntity(entity);
    }

    public static ModeledEntity getModeledEntity(UUID id) {
        return api.getModelManager().getModeledEntity(id);
    }

    /**
     * How the model ID is looked up, and what happens for an unknown ID, is decided by the model
     * manager.
     */
    public static ActiveModel createActiveModel(String modelID) {
        return api.getModelManager().createActiveModel(modelID);
    }

    /**
     * Reaches blueprints through the model manager's registry rather than through a field of its
     * own.
     */
    public static ModelBlueprint getModelBlueprint(String modelID) {
        return api.getModelManager().getModelRegistry().getModelBlueprint(modelID);
    }

    public static String configureBone(String hitbox, BlueprintBone bone) {
        return api.getPartManager().configureBone(hitbox, bone);
    }

    /**
     * Despite its name, this delegates to getPartEntity; whether a new part is created depends on
     * the part manager.
     */
    public static PartEntity generatePartEntity(ActiveModel model, BlueprintBone bone) {
        return api.getPartManager().getPartEntity(model, bone);
    }
}
