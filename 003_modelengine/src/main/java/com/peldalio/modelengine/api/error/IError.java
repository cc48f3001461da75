/*
 * Common contract for load-time reports. Each implementation builds its own lines in throwError
 * and passes each one to send, which checks the global showError flag for every line.
 */
package com.peldalio.modelengine.api.error;

import com.peldalio.modelengine.api.ModelEngineAPI;

public interface IError {

    void throwError();

    default void send(String string) {
        if (ModelEngineAPI.api.getConfigManager().showError) {
            ModelEngineAPI.sendMessage(string);
        }
    }

    static boolean check(int loc) {
        String loc_str = Integer.toString(loc);
        char c = loc_str.charAt(0);
        // Only the first character of the decimal text is compared with a fixed code, so the
        // result depends on the leading digit or sign, not on the size of loc.
        return c >= 54;
    }
}
