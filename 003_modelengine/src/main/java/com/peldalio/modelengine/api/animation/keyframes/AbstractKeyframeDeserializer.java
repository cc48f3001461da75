/*
 * Reads a keyframe of a cache/*.model file. The file holds a keyframe's axes and smooth flag, not
 * its type, so every keyframe comes back as a GenericKeyframe with its axes as text; the animation
 * manager converts it to a numeric or formula keyframe when it is first played.
 */
package com.peldalio.modelengine.api.animation.keyframes;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class AbstractKeyframeDeserializer implements JsonDeserializer<AbstractKeyframe<?>> {

    @Override
    public AbstractKeyframe<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        // A missing axis is 0 and a missing smooth flag is false, like a new GenericKeyframe.
        return new GenericKeyframe(
                axis(object, "x"),
                axis(object, "y"),
                axis(object, "z"),
                object.has("smooth") && object.get("smooth").getAsBoolean());
    }

    private String axis(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || element.isJsonNull())
            return "0";
        if (!element.isJsonPrimitive())
            throw new JsonParseException("Keyframe axis " + name + " is not a number or formula: " + element);
        return element.getAsString();
    }
}
