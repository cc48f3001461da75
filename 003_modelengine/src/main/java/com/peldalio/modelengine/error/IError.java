/*
 * Each error class builds its text in throwError and hands each line to send, which passes it to
 * ModelEngine.sendMessage.
 */
package com.peldalio.modelengine.error;

import com.peldalio.modelengine.ModelEngine;
import com.peldalio.modelengine.api.ModelEngineAPI;

public interface IError {

    void throwError();

    /**
     * When the config's showError flag is false, every throwError call sends nothing.
     */
    default void send(String str) {
        if(ModelEngineAPI.api.getConfigManager().showError)
            ModelEngine.sendMessage(str);
    }

    // True when the first character of the decimal form of i is '6' or above.
    static boolean check(int i) {
        // A negative number starts with '-', which sorts below '6', so it gives false; 70 gives
        // true and 59 gives false.
        return Integer.toString(i).charAt(0) >= '6';
    }
}
