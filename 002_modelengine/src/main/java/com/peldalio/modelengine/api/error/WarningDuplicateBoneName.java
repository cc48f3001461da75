/*
 * Fixed warning text for duplicate bone names; it carries no model details.
 */
package com.peldalio.modelengine.api.error;

public class WarningDuplicateBoneName extends IError.Warn {
    @Override
    public String getErrorMessage() {
        return "Warning: Model contains duplicate bone names.";
    }
}
