/*
 * Error report for a model whose texture name has characters outside 0-9, _ and a-z. The model id
 * and the offending name are kept for the messages, which are sent only if showError is on.
 */
package com.peldalio.modelengine.api.error;

import org.bukkit.ChatColor;

public class ErrorInvalidDirectory implements IError {

    private final String modelId;
    private final String texture;

    public ErrorInvalidDirectory(String modelId, String texture) {
        this.modelId = modelId;
        this.texture = texture;
    }

    @Override
    public void throwError() {
        send(ChatColor.RED + "[Model Engine]----Error: Unusable texture for " + ChatColor.DARK_RED + modelId + ChatColor.RED + ".");
        // The texture name is printed as given, so the user can see exactly which characters were
        // rejected.
        send(ChatColor.RED + "[Model Engine]------Reason: Texture name contains invalid characters. Only 0-9_a-z are allowed. [" + texture + "]");
    }
}
