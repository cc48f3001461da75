/*
 * Lets a config entry, identified by a path and a default value, read its own value: the int,
 * double, string, boolean and slerp getters pass this property to the config manager obtained from
 * ModelEngineAPI, while getMode and getBaseItem parse the string value.
 */
package com.peldalio.modelengine.api.utils.config;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.BaseItemEnum;
import com.peldalio.modelengine.api.model.AnimationMode;
import com.peldalio.modelengine.api.utils.math.TMath;

import java.util.Locale;

public interface Property {

    String getPath();

    Object getDef();

    default int getInt() {
        return ModelEngineAPI.getConfigManager().getInt(this);
    }

    default double getDouble() {
        return ModelEngineAPI.getConfigManager().getDouble(this);
    }

    default String getString() {
        return ModelEngineAPI.getConfigManager().getString(this);
    }

    default boolean getBoolean() {
        return ModelEngineAPI.getConfigManager().getBoolean(this);
    }

    default TMath.SlerpMode getSlerpMode() {
        return ModelEngineAPI.getConfigManager().getSlerpMode(this);
    }

    default AnimationMode getMode() {
        return AnimationMode.get(this.getString());
    }

    default BaseItemEnum getBaseItem() {
        // Uppercasing with Locale.ENGLISH keeps the lookup independent of the default locale,
        // where for example Turkish casing turns "i" into a dotted capital.
        return BaseItemEnum.get(this.getString().toUpperCase(Locale.ENGLISH));
    }
}
