/*
 * Turns one bone's timeline JSON object into a BlueprintTimeline by reading its position and
 * rotation keyframe maps, each keyed by frame number. A missing channel gets a single default
 * keyframe at frame 0, so every timeline built here has at least one position frame and one
 * rotation frame.
 */
package com.peldalio.modelengine.generator.component.blueprint.element;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.peldalio.modelengine.api.animation.keyframes.GenericKeyframe;
import com.peldalio.modelengine.generator.component.export.ModelEngineKeyframe;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class BlueprintTimeLineDeserializer implements JsonDeserializer<BlueprintTimeline> {

    @Override
    public BlueprintTimeline deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        BlueprintTimeline timeline = new BlueprintTimeline();

        JsonObject object = json.getAsJsonObject();
        if (object.has("position")) {
            Map<Integer, ModelEngineKeyframe> pos = getMap(object.get("position"));
            // Each frame's first three values become the x, y and z of a GenericKeyframe that
            // keeps its smooth flag; the int frame widens to a double key.
            for (int key : pos.keySet()) {
                ModelEngineKeyframe keyframe = pos.get(key);
                timeline.setPosition(key, new GenericKeyframe(
                        keyframe.getValues()[0],
                        keyframe.getValues()[1],
                        keyframe.getValues()[2],
                        keyframe.isSmooth()));
            }
        } else {
            timeline.setPosition(0, new GenericKeyframe());
        }

        if (object.has("rotation")) {
            Map<Integer, ModelEngineKeyframe> rot = getMap(object.get("rotation"));
            for (int key : rot.keySet()) {
                ModelEngineKeyframe keyframe = rot.get(key);
                timeline.setRotation(key, new GenericKeyframe(
                        keyframe.getValues()[0],
                        keyframe.getValues()[1],
                        keyframe.getValues()[2],
                        keyframe.isSmooth()));
            }
        } else {
            timeline.setRotation(0, new GenericKeyframe());
        }

        return timeline;
    }

    /**
     * Parses a channel object into frame-to-keyframe entries with a fresh Gson. If that parse
     * fails with a number format error, the channel collapses to one non-smooth keyframe of "0" values
     * at frame 0.
     */
    private Map<Integer, ModelEngineKeyframe> getMap(JsonElement element) {
        Map<Integer, ModelEngineKeyframe> map = new TreeMap<>();
        try {
            // When the parse succeeds, the map Gson returns replaces the empty TreeMap; the
            // TreeMap is kept only for the fallback entry.
            map = new Gson().fromJson(element, new TypeToken<Map<Integer, ModelEngineKeyframe>>() { }.getType());
        } catch (NumberFormatException | JsonSyntaxException e) {
            if (e instanceof JsonSyntaxException && !(e.getCause() instanceof NumberFormatException)) {
                throw e;
            }
            map.put(0, new ModelEngineKeyframe(new String[] { "0", "0", "0" }, false));
        }

        return map;
    }
}
