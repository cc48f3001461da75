/*
 * Error report for a bbmodel that contains no texture and is skipped. Only the model id is stored,
 * and it is shown in dark red so it stands out among the red text.
 */
package com.peldalio.modelengine.api.error;

import org.bukkit.ChatColor;

public class ErrorMissingTexture implements IError {

    private final String modelId;

    public ErrorMissingTexture(String modelId) {
        this.modelId = modelId;
    }

    @Override
    public void throwError() {
        send(ChatColor.RED + "[Model Engine]----Error: Invalid model. Skipping " + ChatColor.DARK_RED + modelId + ChatColor.RED + ".");
        send(ChatColor.RED + "[Model Engine]------Reason: No texture file exists within bbmodel. Please make sure to include a texture.");
    }
}
