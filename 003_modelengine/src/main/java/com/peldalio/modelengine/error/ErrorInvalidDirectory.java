/*
 * Keeps a model id and a texture name; throwing it sends a red error naming the model, then a line
 * saying the texture name has characters outside 0-9_a-z.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays an error when texture's name contains invalid characters.
 */
public class ErrorInvalidDirectory implements IError {

    private final String modelId;
    private final String texture;

    public ErrorInvalidDirectory(String modelId, String texture) {
        this.modelId = modelId;
        this.texture = texture;
    }

    @Override
    public void throwError() {
        this.send(ChatColor.RED + "[Model Engine]----Error: Unusable texture for " + ChatColor.DARK_RED + modelId + ChatColor.RED + ".");
        // The name is printed unchanged in brackets, so the user can spot the offending
        // characters.
        this.send(ChatColor.RED + "[Model Engine]------Reason: Texture name contains invalid characters. Only 0-9_a-z are allowed. [" + texture + "]");
    }
}
