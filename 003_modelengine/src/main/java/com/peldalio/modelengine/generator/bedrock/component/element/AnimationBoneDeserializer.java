/*
 * Builds an AnimationBone from one bone's Bedrock animation JSON and reads the position and
 * rotation channels in either of two shapes. A bare three-element array means one keyframe at time
 * 0, and an object maps time in seconds to three-element arrays. Values stay strings, and every
 * channel is marked non-Bedrock. A missing channel gets a single zero keyframe at time 0, so both
 * maps on the result are always non-null.
 */
package com.peldalio.modelengine.generator.bedrock.component.element;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.peldalio.modelengine.error.ErrorInvalidAnimation;
import com.peldalio.modelengine.generator.component.animation.AnimationBone;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class AnimationBoneDeserializer implements JsonDeserializer<AnimationBone> {

    @Override
    public AnimationBone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        AnimationBone bone = new AnimationBone();
        JsonObject obj = json.getAsJsonObject();
        if(obj.has("position")) {
            JsonElement position = obj.get("position");
            if(position.isJsonArray()) {
                String[] array = getArray(position);
                bone.addPosition(0, array[0], array[1], array[2], false);
            } else {
                Map<Float, String[]> map = getMap(position);
                // Each time key adds one keyframe, and AnimationBone stores them in a TreeMap, so
                // they end up ordered by time whatever order Gson returns.
                for(float time : map.keySet()) bone.addPosition(time, map.get(time)[0], map.get(time)[1], map.get(time)[2], false);
            }
        } else bone.addPosition(0,0,0,0, false);
        if(obj.has("rotation")) {
            JsonElement rotation = obj.get("rotation");
            if(rotation.isJsonArray()) {
                String[] array = getArray(rotation);
                bone.addRotation(0, array[0], array[1], array[2], false);
            } else {
                Map<Float, String[]> map = getMap(rotation);
                for(float time : map.keySet()) bone.addRotation(time, map.get(time)[0], map.get(time)[1], map.get(time)[2], false);
            }
        } else bone.addRotation(0,0,0,0, false);

        return bone;
    }
    
    /**
     * Parse failures that surface as NumberFormatException go to ErrorInvalidAnimation; if that
     * call returns, the channel falls back to a zero triple.
     */
    private String[] getArray(JsonElement element) {
        String[] array;
        try {
            array = new Gson().fromJson(element, String[].class);
        } catch (NumberFormatException e) {
            new ErrorInvalidAnimation().throwError();
            array = new String[] {"0", "0", "0"};
        }
        return array;
    }
    
    private Map<Float, String[]> getMap(JsonElement element) {
        // The TreeMap start value matters only on failure, because the assignment below never
        // completes then and the fallback put lands in this map.
        Map<Float, String[]> map = new TreeMap<>();
        try {
            map = new Gson().fromJson(element, new TypeToken<Map<Float, String[]>>(){}.getType());
        } catch (NumberFormatException e) {
            new ErrorInvalidAnimation().throwError();
            map.put(0f, new String[] {"0", "0", "0"});
        }
        return map;
    }
}
