/*
 * Loads the plugin's configuration into public fields, using a default for each missing key, and
 * can write those fields back to the file. readConfig saves the bundled default config if no file
 * exists, optionally reloads it, and reads every section. It checks the item model against a
 * bundled template and, when replace is set, calls writeConfig. writeConfig overwrites config.yml
 * with the bundled copy, sets every field into the in-memory config and saves it, so readConfig
 * must have run first.
 */
package com.peldalio.modelengine.api.util;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    public double detectionRange;
    public int markerTick;
    public boolean strictRaytrace;
    public boolean useSlerp;

    /**
     * Maps each model state to an animation name, filled from the Animation section. The map keeps
     * its earlier contents when that section is absent.
     */
    public final Map<ActiveModel.ModelState, String> defaultStates = new HashMap<>();

    public AnimationMode animation;
    public MovementMode movement;
    public double movementResolution;

    public boolean generateOnStart;
    public boolean autoClearCache;
    public boolean showError;
    public boolean overwrite;
    public String namespace;
    public int compartment;
    public boolean createZip;
    public String itemName;
    public Material item;


    public boolean useCalibration;
    public double bodyRotation;
    public double modeASync;
    public double modeBSync;

    public boolean useAsync;
    public boolean seeOBB;

    public void readConfig(boolean reload, boolean replace) {
        ModelEngineAPI.api.saveDefaultConfig();
        if(reload)
            ModelEngineAPI.api.reloadConfig();
        FileConfiguration config = ModelEngineAPI.api.getConfig();

        // The default range is the server view distance in chunks times 16 blocks, so a view
        // distance of 10 gives 160.
        detectionRange = config.getDouble("Model-Engine.Detection-Range", Bukkit.getViewDistance() * 16);
        markerTick = config.getInt("Model-Engine.Marker-Tick", 3);
        strictRaytrace = config.getBoolean("Model-Engine.Strict-Raytrace", true);
        useSlerp = config.getBoolean("Model-Engine.Use-Slerp", false);

        ConfigurationSection states = config.getConfigurationSection("Model-Engine.Animation");
        if(states != null) {
            for(ActiveModel.ModelState state : ActiveModel.ModelState.values()) {
                String stateName = state.toString();
                // A state missing from the section maps to its own enum name in lower case.
                // Reloading replaces the value for each state.
                defaultStates.put(state, states.getString(stateName, stateName.toLowerCase(Locale.ENGLISH)));
            }
        }

        // An unrecognised mode string, including a lower-case one, becomes A rather than the
        // default B, because valueOf matches exact names only.
        animation = AnimationMode.get(config.getString("Model-Engine.Mode.Animation", "B"));
        movement = MovementMode.get(config.getString("Model-Engine.Mode.Movement", "A"));
        movementResolution = config.getDouble("Model-Engine.Movement-Resolution", 0.001);

        generateOnStart = config.getBoolean("Model-Generator.Generate-On-Start", true);
        autoClearCache = config.getBoolean("Model-Generator.Auto-Clear-Cache", false);
        showError = config.getBoolean("Model-Generator.Enable-Error", true);
        overwrite = config.getBoolean("Model-Generator.Overwrite", true);
        namespace = config.getString("Model-Generator.Namespace", "modelengine");
        compartment = config.getInt("Model-Generator.Compartment-Size", 1000);
        createZip = config.getBoolean("Model-Generator.Create-Zip", false);
        // The name is kept in lower case for the template path and is upper-cased only to look up
        // the Material.
        itemName = config.getString("Model-Generator.Item-Model", "leather_horse_armor").toLowerCase(Locale.ENGLISH);
        item = Material.getMaterial(itemName.toUpperCase(Locale.ENGLISH));

        // Both a bundled template for the item and a matching Material are required. If either is
        // missing, the item falls back to leather horse armor.
        InputStream resource = ModelEngineAPI.api.getResource("template/" + itemName + ".json");
        if(resource == null || item == null) {
            itemName = "leather_horse_armor";
            item = Material.LEATHER_HORSE_ARMOR;
        }
        // The stream is opened only to test that the template exists, so it is closed at once.
        if(resource != null)
            try { resource.close(); } catch(IOException ignored) { }

        useCalibration = config.getBoolean("Model-Calibrator.Use-Calibration", true);
        bodyRotation = config.getDouble("Model-Calibrator.Body-Rotation", 0.35);
        modeASync = config.getDouble("Model-Calibrator.Animation-Sync-A", 0.33);
        modeBSync = config.getDouble("Model-Calibrator.Animation-Sync-B", 0.69);

        useAsync = config.getBoolean("Experimental-Features.Use-Async", false);
        seeOBB = config.getBoolean("Experimental-Features.See-OBB", false);

        // Writing back stores the corrected values, such as the fallback item name, in the file.
        if(replace)
            writeConfig();
    }

    public enum AnimationMode {
        A, B;
        /**
         * Maps an exact constant name to its mode; any other string gives A.
         */
        public static AnimationMode get(String name) {
            try {
                return AnimationMode.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                return A;
            }
        }
    }

    public enum MovementMode {
        A, B;
        /**
         * Follows the same rule as AnimationMode.get: an exact name, or A.
         */
        public static MovementMode get(String name) {
            try {
                return MovementMode.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                return A;
            }
        }
    }

    public void writeConfig() {
        FileConfiguration config = ModelEngineAPI.api.getConfig();
        // The config object is fetched before the file is replaced, so the values written below
        // come from the fields, not from the bundled copy.
        ModelEngineAPI.api.saveResource("config.yml", true);

        config.set("Model-Engine.Detection-Range", detectionRange);
        config.set("Model-Engine.Marker-Tick", markerTick);
        config.set("Model-Engine.Strict-Raytrace", strictRaytrace);
        config.set("Model-Engine.Use-Slerp", useSlerp);

        // Only states present in defaultStates are written, so none are written when the Animation
        // section was absent.
        for(ActiveModel.ModelState state : defaultStates.keySet()) {
            config.set("Model-Engine.Animation." + state, defaultStates.get(state));
        }

        // animation and movement stay null until readConfig runs, and name() would then throw.
        config.set("Model-Engine.Mode.Animation", animation.name());
        config.set("Model-Engine.Mode.Movement", movement.name());
        config.set("Model-Engine.Movement-Resolution", movementResolution);

        config.set("Model-Generator.Generate-On-Start", generateOnStart);
        config.set("Model-Generator.Auto-Clear-Cache", autoClearCache);
        config.set("Model-Generator.Enable-Error", showError);
        config.set("Model-Generator.Overwrite", overwrite);
        config.set("Model-Generator.Namespace", namespace);
        config.set("Model-Generator.Compartment-Size", compartment);
        config.set("Model-Generator.Create-Zip", createZip);
        config.set("Model-Generator.Item-Model", itemName);

        config.set("Model-Calibrator.Use-Calibration", useCalibration);
        config.set("Model-Calibrator.Body-Rotation", bodyRotation);
        config.set("Model-Calibrator.Animation-Sync-A", modeASync);
        config.set("Model-Calibrator.Animation-Sync-B", modeBSync);

        config.set("Experimental-Features.Use-Async", useAsync);
        config.set("Experimental-Features.See-OBB", seeOBB);
        ModelEngineAPI.api.saveConfig();
    }
}
