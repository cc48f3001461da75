/*
 * Keeps a model id; throwing it sends a red error saying the model is skipped because the bbmodel
 * holds no texture file.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays an error when texture is missing from a bbmodel.
 */
public class ErrorMissingTexture implements IError {

    private final String modelId;

    public ErrorMissingTexture(String modelId) {
        this.modelId = modelId;
    }

    @Override
    public void throwError() {
        // The id is set in dark red inside red text, the colour pair these error messages use for
        // skipped or unusable models.
        this.send(ChatColor.RED + "[Model Engine]----Error: Invalid model. Skipping " + ChatColor.DARK_RED + modelId + ChatColor.RED + ".");
        this.send(ChatColor.RED + "[Model Engine]------Reason: No texture file exists within bbmodel. Please make sure to include a texture.");
    }
}
