/*
 * Single-method callback run on an active model with named string arguments.
 */
package com.peldalio.modelengine.api.animation.script;

import com.peldalio.modelengine.api.model.ActiveModel;

import java.util.Map;

@FunctionalInterface
public interface ScriptFunction {

    void call(ActiveModel model, Map<String, String> args);
}
