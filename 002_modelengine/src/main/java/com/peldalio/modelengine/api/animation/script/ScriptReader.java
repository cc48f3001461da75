/*
 * Interprets one raw script string against a given active model.
 */
package com.peldalio.modelengine.api.animation.script;

import com.peldalio.modelengine.api.model.ActiveModel;

public interface ScriptReader {

    void read(ActiveModel model, String script);
}
