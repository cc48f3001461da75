/*
 * Builds the error message for a texture name flagged as having characters outside a-z_0-9,
 * echoing the name in brackets.
 */
package com.peldalio.modelengine.api.error;

public class ErrorBadTexture extends IError.Error {
    private final String name;

    @Override
    public String getErrorMessage() {
        return "Error: Texture name contains characters other than a-z_0-9. [" + this.name + "]";
    }

    public ErrorBadTexture(String name) {
        this.name = name;
    }
}
