/*
 * Holds the model state that BukkitEntity.saveModelInfo serializes with Gson and loadModelInfo
 * parses back. All fields are public and mutable. The no-arg constructors supply defaults, which
 * Gson keeps for any field missing from the JSON. Nested classes mirror the structure: models map
 * to states and parts by id, and nametags map by tag name.
 */
package com.peldalio.modelengine.api.model.base;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Color;

public class EntityData {

    public final Map<String, ModelData> models;
    public final Map<String, NametagData> nametags;
    public Hitbox hitbox;
    public boolean lockPitch;
    public boolean lockYaw;
    public double stepHeight;

    public EntityData() {
        models = new HashMap<>();
        nametags = new HashMap<>();
        lockPitch = false;
        lockYaw = false;
        // The step height defaults to 0.5 when nothing else is stored.
        stepHeight = 0.5;
    }

    public static class ModelData {
        public final Map<String, StateData> states;
        public final Map<String, PartData> parts;
        public double bodyClamp;

        public ModelData() {
            states = new HashMap<>();
            parts = new HashMap<>();
            // The default clamp of 50 is in degrees, the same unit saveModelInfo writes after
            // converting with Math.toDegrees.
            bodyClamp = 50;
        }
    }

    public static class StateData {
        public int lerpOut;
        public double speed;

        public StateData() {
            // The speed defaults to 1, and lerpOut keeps the int default of 0.
            speed = 1;
        }
    }

    public static class PartData {
        public int data;
        public boolean visible;
        public boolean enchant;
        public Color color;
    }

    public static class NametagData {
        public String text;
        public boolean visible;
    }

    public static class Hitbox {
        public float width;
        public float height;
        public float eyeHeight;

        /**
         * All three dimensions are set together, in the order saveModelInfo passes them: width,
         * height, eye height.
         */
        public Hitbox(float width, float height, float eyeHeight) {
            this.width = width;
            this.height = height;
            this.eyeHeight = eyeHeight;
        }
    }
}
